/*
 * Stand-in for the servers the car-radio app talks to and that can't be had here: the remote
 * station list, the stations' audio streams and the GPS location sync endpoint. JDK only, bound to
 * 127.0.0.1.
 *
 *   java stubs/RadioServer.java [port]      (port 8080 by default)
 *
 *   GET  /stations   a stations JSON whose stream URLs point back at this server
 *   GET  /stream/N   a generated WAV tone, one pitch per station
 *   POST /location   prints and keeps the posted body, answers 200
 *   GET  /location   every kept body, as one JSON array
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class RadioServer {

    static final int STATION_COUNT = 3;
    static final int SAMPLE_RATE = 44100;

    public final List<String> locations = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public static void main(String[] args) throws IOException {
        RadioServer server = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RadioServer on http://127.0.0.1:" + server.http.getAddress().getPort());
    }

    /** Starts serving at once; port 0 takes any free port. */
    public RadioServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/stations", this::stations);
        http.createContext("/stream/", this::stream);
        http.createContext("/location", this::location);
        // Each stream never ends, so every exchange gets a thread of its own.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private void stations(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < STATION_COUNT; i++) {
            json.append(i > 0 ? "," : "").append(String.format(
                    "{\"name\":\"Локално радио %d\",\"genre\":\"Тон %d Hz\",\"streamUrl\":\"%s\"}",
                    i + 1, frequency(i), url("/stream/" + i)));
        }
        send(exchange, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        int station;
        try {
            station = Integer.parseInt(exchange.getRequestURI().getPath().substring("/stream/".length()));
        } catch (NumberFormatException e) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // An endless 16-bit stereo PCM WAV, like a live stream: the header leaves both sizes unknown
        // and one second of tone is sent over and over until the listener hangs up. At this rate
        // each 1 MB that the player loads at a time holds about 6 s of sound; 8-bit mono at 8 kHz
        // held 131 s, and under Robolectric the player could sit rebuffering until most of it played.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        ByteBuffer second = ByteBuffer.allocate(SAMPLE_RATE * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency(station) * i / SAMPLE_RATE));
            second.putShort(sample).putShort(sample);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            while (true) {
                out.write(second.array());
            }
        } catch (IOException hungUp) {
            exchange.close();
        }
    }

    private void location(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("location: " + body);
            locations.add(body);
            send(exchange, 200, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json", ("[" + String.join(",", locations) + "]").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int frequency(int station) {
        return 440 + 110 * station;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
