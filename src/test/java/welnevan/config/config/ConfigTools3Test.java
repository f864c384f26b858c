package welnevan.config.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import welnevan.config.config.listener.IConfigChangeListener;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTools3Test
{
    private static HttpServer server;
    private static final Map<String, String> centerFiles = new ConcurrentHashMap<>();
    private static final Map<String, String> secrets = new ConcurrentHashMap<>();

    @TempDir
    Path dir;

    private final Map<String, String> changes = new ConcurrentHashMap<>();
    private final IConfigChangeListener listener = (key, oldValue, newValue) -> changes.put(key, String.valueOf(newValue));

    @BeforeAll
    static void startServer() throws IOException
    {
        AbstractConfigTools.interval = 200;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/center/", exchange ->
        {
            String body = centerFiles.get(exchange.getRequestURI().getPath().substring("/center/".length()));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/", exchange ->
        {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = request.replaceAll(".*\"SecretId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            String secret = secrets.get(id);
            String body = secret == null ? "{\"__type\":\"ResourceNotFoundException\",\"message\":\"no secret\"}"
                    : "{\"Name\":\"" + id + "\",\"SecretString\":\"" + secret + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
            exchange.sendResponseHeaders(secret == null ? 400 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("aws.endpointUrlSecretsManager", "http://127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    private void write(String name, String content) throws IOException
    {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private void writeSettings(int runMode, String extra) throws IOException
    {
        write("configtool.json", "{\"runMode\":" + runMode + ",\"project\":\"shop\",\"env\":\"prod\",\"localConfig\":{\"path\":\""
                + dir.toString().replace("\\", "/") + "\",\"refreshInterval\":200}" + extra + "}");
    }

    @Test
    void loadsMatchingFilesFromSubFoldersAndSeesEdits() throws IOException
    {
        write("sub/messages.properties", "en.title=Title\nzh_CN.title=标题\nen.only=English\n");
        write("sub/ignored.txt", "en.ignored=yes\n");

        ConfigTools3.load(dir.toString(), "*.properties", Set.of("properties"), true);

        assertThat(ConfigTools3.getI18nString("zh_CN", "title")).isEqualTo("标题");
        assertThat(ConfigTools3.getI18nString("zh_CN", "only")).isEqualTo("English");
        assertThat(ConfigTools3.getI18nString("zh_CN", "ignored")).isEmpty();
        assertThat(ConfigTools3.getI18nString("fr", "missing")).isEmpty();

        write("sub/extra.conf", "en.extra=conf\n");
        ConfigTools3.load(dir.toString(), Set.of("conf"));
        assertThat(ConfigTools3.getI18nString("en", "extra")).isEqualTo("conf");

        write("sub/messages.properties", "en.title=New title\n");
        await().atMost(Duration.ofSeconds(5)).until(() -> ConfigTools3.getI18nString("en", "title").equals("New title"));
    }

    @Test
    void localModeHonoursLevelsAndReportsEdits() throws IOException
    {
        write("shop.prod.app.properties", "en.greeting=hola\n");
        write("app.properties", "en.greeting=hello\nen.plain=plain\n");
        writeSettings(1, "");

        ConfigTools3.load(dir.toString(), listener);

        assertThat(changes).containsEntry("en.plain", "plain");
        assertThat(ConfigTools3.getI18nString("en", "greeting")).isEqualTo("hola");

        write("app.properties", "en.greeting=hello again\nen.plain=edited\n");
        await().atMost(Duration.ofSeconds(5)).until(() -> "edited".equals(changes.get("en.plain")));
        assertThat(ConfigTools3.getI18nString("en", "greeting")).isEqualTo("hola");

        write("shop.prod.app.properties", "en.greeting=ciao\n");
        await().atMost(Duration.ofSeconds(5)).until(() -> "ciao".equals(changes.get("en.greeting")));
    }

    @Test
    void mixModeLetsTheCenterOverrideAndLoadsTheSecret() throws IOException
    {
        write("app.properties", "en.color=local\nen.size=small\n");
        centerFiles.put("app.properties", "en.color=center\n");
        centerFiles.put("shop.prod.app.properties", "en.shape=round\n");
        secrets.put("shop-secret", "s3cr3t");
        String center = ",\"configCenterConfig\":{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/center\",\"fileNames\":[\"app.properties\"]}";
        writeSettings(3, center + ",\"secretManagerConfig\":{\"region\":\"us-east-1\",\"secretName\":\"shop-secret\"}");

        ConfigTools3.load(dir.toString(), listener);

        assertThat(ConfigTools3.getI18nString("en", "color")).isEqualTo("center");
        assertThat(ConfigTools3.getI18nString("en", "size")).isEqualTo("small");
        assertThat(ConfigTools3.getI18nString("en", "shape")).isEqualTo("round");
        assertThat(changes).containsEntry("shop.prod.SecretManager", "s3cr3t");

        writeSettings(3, center + ",\"secretManagerConfig\":{\"region\":\"us-east-1\",\"secretName\":\"unknown\"}");
        centerFiles.put("app.properties", "en.color=center again\n");
        ConfigTools3.load(dir.toString(), listener);
        assertThat(ConfigTools3.getI18nString("en", "color")).isEqualTo("center again");
    }

    @Test
    void loadDataReportsTheDataAndItsChanges() throws IOException
    {
        write("data.properties", "en.data=first\n");
        ConfigTools3.load(dir.toString(), "*.properties", Set.of("properties"), false);
        List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

        ConfigTools3.loadData(reports::add);

        await().atMost(Duration.ofSeconds(5)).until(() -> !reports.isEmpty());
        assertThat(reports.get(0)).containsEntry("en.data", "first");
        write("data.properties", "en.data=second\n");
        await().atMost(Duration.ofSeconds(5)).until(() -> "second".equals(reports.get(reports.size() - 1).get("en.data")));
    }
}
