package com.calvato.mesonet;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import standin.FeedServer;

/**
 * The feed stand-in serving a copy of the sample readings for one test; the test may add to them
 * or replace them.
 */
public class SampleFeed extends ExternalResource {

    private File readings;
    private FeedServer server;

    @Override
    protected void before() throws IOException {
        readings = File.createTempFile("readings", ".csv");
        Files.copy(new File(System.getProperty("readings")).toPath(), readings.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = FeedServer.start(readings);
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException ignored) {
        }
        readings.delete();
    }

    public void add(String... lines) throws IOException {
        Files.write(readings.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    public void replace(Iterable<String> lines) throws IOException {
        Files.write(readings.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** Points the JVM's HTTP proxy setting back at the stand-in. */
    public void proxyAgain() {
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }
}
