package com.ixretra.gofree.track.host;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for Amazon S3, which can't be had here: the served S3Mock (its exec jar, which the build
 * copies to target/s3mock) run on 127.0.0.1 with the bucket the cloud stand-in hands out. The
 * AWS client finds it through RegionUtils' region file override, which maps the region's S3
 * endpoint to it.
 */
public final class S3StandIn {
    private final Process process;
    public final int port;

    private S3StandIn(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts S3Mock with bucket and points region's S3 endpoint at it; waits until it answers. */
    public static S3StandIn start(String bucket, String region) throws IOException, InterruptedException {
        int port = freePort();
        String java = System.getProperty("java.home") + "/bin/java";
        Process process = new ProcessBuilder(java, "-jar", System.getProperty("s3mock.jar", "target/s3mock/s3mock.jar"),
                "--server.address=127.0.0.1", "--com.adobe.testing.s3mock.httpPort=" + port,
                "--server.port=" + freePort(), "--com.adobe.testing.s3mock.domain.initialBuckets=" + bucket)
                .redirectErrorStream(true)
                .redirectOutput(File.createTempFile("s3mock", ".log"))
                .start();
        File regions = File.createTempFile("regions", ".xml");
        Files.write(regions.toPath(), ("<XML><Regions><Region><Name>" + region + "</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>s3</ServiceName><Http>true</Http><Https>true</Https>"
                + "<Hostname>x://http://127.0.0.1:" + port + "</Hostname></Endpoint></Region></Regions></XML>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        S3StandIn s3 = new S3StandIn(process, port);
        long deadline = System.currentTimeMillis() + 60_000;
        while (!s3.answers()) {
            if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                process.destroy();
                throw new IOException("S3Mock did not start");
            }
            Thread.sleep(200);
        }
        return s3;
    }

    /** The stored object's bytes, or null when there is none. */
    public byte[] get(String bucket, String key) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + port + "/" + bucket + "/" + key).openConnection();
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public void stop() {
        process.destroy();
    }

    private boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
