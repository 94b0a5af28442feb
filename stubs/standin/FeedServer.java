// Stand-in for the mesonet servers, which no machine here can reach: one small local HTTP proxy
// that answers the station feed (csvsite24.php), the all-stations feed (mesonetcsv.php) and the
// radar image (over CONNECT and TLS) with replies computed from a readings file. The app's URLs
// stay as written: the JVM's http(s).proxyHost/proxyPort settings point at this server.
//
// Readings file: one reading a line, "number,name," then the 13 fields of a station feed row
// (epoch seconds, station code, temperature, dew point, wind direction, wind speed, gust,
// altimeter, RH, rain, solar radiation, 2 m temperature, 9 m temperature). The time may be
// written "now-N", N seconds before the moment of the request. Lines starting with # are skipped.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class FeedServer {

    private final File mReadings;
    private final ServerSocket mServerSocket;

    private FeedServer(File readings) throws IOException {
        mReadings = readings;
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        }, "feed-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts the server on a free loopback port and points this JVM's HTTP and HTTPS proxy
     * settings at it.
     */
    public static FeedServer start(File readings) throws IOException {
        FeedServer server = new FeedServer(readings);
        String port = String.valueOf(server.getPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        return server;
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    private void acceptConnections() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // Closed by stop().
            }
        }
    }

    private void handle(Socket socket) {
        try {
            String[] request = readRequestLine(socket.getInputStream());
            if (request[0].equals("CONNECT")) {
                // The HTTPS radar request: open the tunnel, then speak TLS as the named host.
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) tlsContext().getSocketFactory()
                        .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                tls.setUseClientMode(false);
                request = readRequestLine(tls.getInputStream());
                answer(tls.getOutputStream(), request[1]);
                tls.close();
            } else {
                answer(socket.getOutputStream(), request[1]);
            }
            socket.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Reads the request line and the headers after it; returns method and target.
    private static String[] readRequestLine(InputStream in) throws IOException {
        String first = readLine(in);
        String header = first;
        while (header.length() > 0) {
            header = readLine(in);
        }
        return first.split(" ");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void answer(OutputStream out, String target) throws IOException {
        String path = target.replaceFirst("^[a-z]+://[^/]*", "");
        byte[] body;
        String type = "text/html";
        int status = 200;
        if (path.startsWith("/tech/1-output/csvsite24.php")) {
            body = stationFeed(queryValue(path, "id")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/tech/1-output/mesonetcsv.php")) {
            body = allStationsFeed().getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("southplains_radaronly.gif")) {
            body = radarImage();
            type = "image/gif";
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String queryValue(String path, String name) {
        for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /**
     * The readings of each station, in the file's order of first appearance, newest first.
     * Each reading is its 13 feed fields with the time resolved to epoch seconds; index 13 holds
     * the station's name.
     */
    private Map<String, List<String[]>> readStations() throws IOException {
        long now = System.currentTimeMillis() / 1000;
        Map<String, List<String[]>> stations = new LinkedHashMap<>();
        for (String line : Files.readAllLines(mReadings.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] columns = line.split(",", -1);
            String[] reading = new String[14];
            System.arraycopy(columns, 2, reading, 0, 13);
            reading[13] = columns[1].trim();
            String time = reading[0].trim();
            reading[0] = String.valueOf(time.startsWith("now-") ? now - Long.parseLong(time.substring(4)) : Long.parseLong(time));
            List<String[]> readings = stations.get(columns[0].trim());
            if (readings == null) {
                readings = new ArrayList<>();
                stations.put(columns[0].trim(), readings);
            }
            readings.add(reading);
        }
        for (List<String[]> readings : stations.values()) {
            readings.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
        }
        return stations;
    }

    // One station's rows of the 24 hours before its newest, newest first, joined by "<br>".
    private String stationFeed(String id) throws IOException {
        List<String[]> readings = readStations().get(id);
        if (readings == null) {
            return "Atmospheric data not available for station " + id;
        }
        long newest = Long.parseLong(readings.get(0)[0]);
        StringBuilder feed = new StringBuilder();
        for (String[] reading : readings) {
            if (newest - Long.parseLong(reading[0]) < 24 * 60 * 60) {
                if (feed.length() > 0) {
                    feed.append("<br>");
                }
                feed.append(String.join(",", Arrays.copyOf(reading, 13)));
            }
        }
        return feed.toString();
    }

    // One record per station from its newest reading, joined by "|": epoch, number, name,
    // temperature, dew point, RH, wind direction, speed, gust, then empty fields up to the
    // altimeter at 16 and the rain since local midnight at 18.
    private String allStationsFeed() throws IOException {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long midnightSeconds = midnight.getTimeInMillis() / 1000;
        StringBuilder feed = new StringBuilder();
        for (Map.Entry<String, List<String[]>> station : readStations().entrySet()) {
            String[] newest = station.getValue().get(0);
            double rainToday = 0;
            for (String[] reading : station.getValue()) {
                if (Long.parseLong(reading[0]) >= midnightSeconds) {
                    try {
                        rainToday += Double.parseDouble(reading[9]);
                    } catch (NumberFormatException e) {
                        // Not a number, such as the feed's "M" for missing: left out of the sum.
                    }
                }
            }
            if (feed.length() > 0) {
                feed.append("|");
            }
            feed.append(newest[0]).append(',').append(station.getKey()).append(',').append(newest[13])
                    .append(',').append(whole(newest[2])).append(',').append(whole(newest[3]))
                    .append(',').append(whole(newest[8])).append(',').append(newest[4].trim())
                    .append(',').append(whole(newest[5])).append(',').append(whole(newest[6]))
                    .append(",,,,,,,,").append(newest[7].trim())
                    .append(",,").append(String.format(Locale.US, "%.2f", rainToday));
        }
        return feed.toString();
    }

    // A number made whole; any other value, such as the feed's "M" for missing, as given.
    private static String whole(String value) {
        try {
            return String.valueOf(Math.round(Double.parseDouble(value.trim())));
        } catch (NumberFormatException e) {
            return value.trim();
        }
    }

    // A small radar picture: one echo over a clear background, as a GIF.
    private static byte[] radarImage() throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0, 200, 0));
        graphics.fillOval(30, 40, 50, 30);
        graphics.dispose();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        return gif.toByteArray();
    }

    // TLS under the certificate that the build made with keytool (radar.keystore, password changeit).
    private static SSLContext tlsContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("radar.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
