// Stand-in del servidor de Welrovex, para probar el instalador en esta máquina. No es el servidor
// de verdad: sirve el manifiesto, el stand-in del instalador oficial (stubs/instalador-oficial) y
// los ficheros de cada versión que hay en stubs/reparto. Se arranca desde la raíz del proyecto:
//   java stubs/Servidor.java [puerto]     (8642 si no se dice otro; sólo escucha en 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

public final class Servidor {

  private static final Path INSTALADOR = Path.of("stubs", "instalador-oficial");
  private static final Path REPARTO = Path.of("stubs", "reparto");
  private static final String[] PLATAFORMAS = {
      "linux-amd64", "linux-arm64", "darwin-amd64", "darwin-arm64", "windows-amd64", "windows-arm64"};

  /** Lo que se sirve: de la ruta de la petición al fichero. */
  private static final Map<String, Path> FICHEROS = new TreeMap<>();
  /** Huella y tamaño de cada fichero servido, calculados al arrancar. */
  private static final Map<String, String> HUELLAS = new TreeMap<>();
  /** Cada versión con sus datos (minecraft, java, servidor), de la más vieja a la más nueva. */
  private static final TreeMap<String, Properties> VERSIONES = new TreeMap<>(Servidor::comparar);

  public static void main(String[] args) throws Exception {
    int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
    servir("/instalador-oficial", INSTALADOR);
    try (Stream<Path> datos = Files.list(REPARTO)) {
      for (Path p : datos.filter(Files::isDirectory).toList()) {
        String version = p.getFileName().toString();
        Properties propiedades = new Properties();
        try (Reader r = Files.newBufferedReader(REPARTO.resolve(version + ".properties"))) { propiedades.load(r); }
        VERSIONES.put(version, propiedades);
        try (Stream<Path> dentro = Files.walk(p)) {
          for (Path f : dentro.filter(Files::isRegularFile).toList()) {
            servir("/reparto/" + version + "/" + p.relativize(f).toString().replace('\\', '/'), f);
          }
        }
      }
    }
    HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
    servidor.createContext("/", Servidor::contestar);
    servidor.start();
    System.out.println("Servidor de Welrovex (stand-in) en http://localhost:" + puerto + "/manifiesto.json");
  }

  private static void servir(String ruta, Path fichero) throws Exception {
    byte[] datos = Files.readAllBytes(fichero);
    FICHEROS.put(ruta, fichero);
    HUELLAS.put(ruta, "\"sha256\": \"" + HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(datos)) + "\", \"tamano\": " + datos.length);
  }

  /** Compara versiones por sus números: 1.10 va después de 1.9. */
  private static int comparar(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.min(x.length, y.length); i++) {
      int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
      if (c != 0) return c;
    }
    return Integer.compare(x.length, y.length);
  }

  private static void contestar(HttpExchange h) throws IOException {
    String ruta = h.getRequestURI().getPath();
    // Las direcciones del manifiesto usan el mismo nombre con el que se ha llegado aquí.
    String base = "http://" + h.getRequestHeaders().getFirst("Host");
    byte[] cuerpo;
    int codigo = 200;
    if (ruta.equals("/manifiesto.json")) {
      cuerpo = manifiesto(base).getBytes(StandardCharsets.UTF_8);
      h.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    } else if (FICHEROS.containsKey(ruta)) {
      cuerpo = Files.readAllBytes(FICHEROS.get(ruta));
    } else {
      cuerpo = ("no existe " + ruta + "\n").getBytes(StandardCharsets.UTF_8);
      codigo = 404;
    }
    h.sendResponseHeaders(codigo, cuerpo.length);
    try (OutputStream out = h.getResponseBody()) { out.write(cuerpo); }
  }

  private static String manifiesto(String base) {
    List<String> binarios = new ArrayList<>();
    for (String p : PLATAFORMAS) {
      binarios.add("\"" + p + "\": {\"url\": \"" + base + "/instalador-oficial\", \"ruta\": \"instalador-oficial\", "
          + HUELLAS.get("/instalador-oficial") + "}");
    }
    List<String> versiones = new ArrayList<>();
    for (Map.Entry<String, Properties> v : VERSIONES.entrySet()) {
      String prefijo = "/reparto/" + v.getKey() + "/";
      List<String> ficheros = new ArrayList<>();
      for (String ruta : FICHEROS.keySet()) {
        if (ruta.startsWith(prefijo)) {
          ficheros.add("{\"ruta\": \"" + ruta.substring(prefijo.length()) + "\", \"url\": \"" + base + ruta + "\", "
              + HUELLAS.get(ruta) + "}");
        }
      }
      Properties d = v.getValue();
      versiones.add("\"" + v.getKey() + "\": {\"minecraft\": \"" + d.getProperty("minecraft") + "\", \"java\": "
          + d.getProperty("java") + ", \"servidor\": \"" + d.getProperty("servidor") + "\", \"ficheros\": ["
          + String.join(", ", ficheros) + "]}");
    }
    String ultima = VERSIONES.lastKey();
    return "{\"luz\": {\"binarios\": {" + String.join(", ", binarios) + "}},\n \"reparto\": {\"ultima\": \""
        + ultima + "\", \"versiones\": {" + String.join(", ", versiones) + "}}}\n";
  }
}
