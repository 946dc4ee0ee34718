/*
 * Runs Luz against a local HttpServer that serves a manifest and a shell script playing the
 * official installer, with the script's SHA-256 in the manifest. Each test starts with a fresh
 * server and an empty cache. The handler reads the manifiesto field on each request, so a test can
 * swap it before calling Luz. The script prints tagged lines among noise, and the tests check the
 * sites, callbacks and exceptions Luz makes of them.
 */
package welrovex.instalador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Luz contra un servidor HTTP de prueba que sirve un manifiesto y un guion que hace de instalador oficial. */
class LuzTest {

  /** El instalador oficial de mentira: contesta por su primer argumento, y por -fija al instalar. */
  private static final String GUION = String.join("\n",
      "#!/bin/sh",
      "case \"$1\" in",
      "lanzadores)",
      "  if [ \"$3\" = -lanzador ]; then",
      "    [ \"$4\" = /mal ] && { echo 'WELROVEX FALLO /mal no es una carpeta'; exit 1; }",
      "    printf 'WELROVEX LANZADOR carpeta\\t%s\\telegida\\n' \"$4\"; exit 0",
      "  fi",
      "  echo 'ruido que no cuenta'",
      "  printf 'WELROVEX LANZADOR vanilla\\t/casa/.minecraft\\tMinecraft Launcher\\n'",
      "  printf 'WELROVEX FALTA prism\\tPrism Launcher\\t/casa/prism\\n' ;;",
      "instalar)",
      "  case \"$8\" in",
      "  falla) echo 'WELROVEX FALLO no hay 9.9'; exit 1 ;;",
      "  muere) echo 'se ha roto' >&2; echo 'del todo' >&2; exit 3 ;;",
      "  esac",
      "  echo \"WELROVEX PASO instalando en $6 desde $4\"",
      "  echo 'WELROVEX VERSION 1.4 1.21.1'",
      "  echo 'WELROVEX PROGRESO 1 2 10 20'",
      "  printf 'WELROVEX LISTO 1.4\\t/casa/.minecraft/welrovex\\tjuego.welrovex.example\\t21\\n' ;;",
      "esac",
      "");

  private HttpServer servidor;
  private String base;
  private String manifiesto;
  private final AtomicInteger descargas = new AtomicInteger();
  /**
   * Cleared before each test so the single-download count and the empty-cache check start from
   * nothing.
   */
  private final File cache = new File(System.getenv("XDG_CACHE_HOME"), "welrovex");

  @BeforeEach
  void arrancar() throws Exception {
    borrar(cache);
    // Port 0 lets the system pick a free port, which is read back below to build base.
    servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    servidor.createContext("/manifiesto.json", h -> contestar(h, manifiesto.getBytes(StandardCharsets.UTF_8)));
    servidor.createContext("/luz", h -> {
      // Counts every fetch of the script, so the cache test can prove the second preparar did not
      // download.
      descargas.incrementAndGet();
      contestar(h, GUION.getBytes(StandardCharsets.UTF_8));
    });
    servidor.start();
    base = "http://127.0.0.1:" + servidor.getAddress().getPort();
    // Built only after base is known, since the manifest embeds the script URL. The digest covers
    // the exact bytes the handler serves.
    manifiesto = manifiesto(Luz.plataforma(), HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(GUION.getBytes(StandardCharsets.UTF_8))));
  }

  @AfterEach
  void parar() { servidor.stop(0); }

  private static void contestar(HttpExchange h, byte[] cuerpo) throws IOException {
    h.sendResponseHeaders(200, cuerpo.length);
    try (OutputStream out = h.getResponseBody()) { out.write(cuerpo); }
  }

  private static void borrar(File f) {
    File[] dentro = f.listFiles();
    // listFiles is null for a plain file or a missing path, so the recursion stops there and a
    // missing cache folder does no harm.
    if (dentro != null) for (File d : dentro) borrar(d);
    f.delete();
  }

  private String manifiesto(String plataforma, String sha) {
    // tamano uses the character count, which equals the byte count only because the script is
    // plain ASCII.
    return "{\"luz\": {\"binarios\": {\"" + plataforma + "\": {\"url\": \"" + base + "/luz\", \"sha256\": \""
        + sha + "\", \"ruta\": \"luz.sh\", \"tamano\": " + GUION.length() + "}}}}";
  }

  private Luz preparar(String fija) throws IOException {
    return Luz.preparar(new Instalador.Ajustes(base + "/manifiesto.json", fija), f -> { });
  }

  @Test
  void prepararBajaUnaVezYLuegoUsaLaCache() throws IOException {
    Instalador.Ajustes ajustes = new Instalador.Ajustes(base + "/manifiesto.json", null);
    List<Double> avance = new ArrayList<>();
    Luz.preparar(ajustes, avance::add);
    assertEquals(1.0, avance.get(avance.size() - 1));
    avance.clear();
    Luz.preparar(ajustes, avance::add);
    // With the script now cached, the second run reports only the final 1.0, and the counter stays
    // at one download.
    assertEquals(List.of(1.0), avance);
    assertEquals(1, descargas.get());
  }

  @Test
  void prepararFallaConSha256DistintoSinPlataformaOConOtroCodigo() {
    // A 64-hex-digit digest that cannot match the script, so the download is rejected and nothing
    // may be left in the cache.
    manifiesto = manifiesto(Luz.plataforma(), "0123456789abcdef".repeat(4));
    assertTrue(assertThrows(IOException.class, () -> preparar(null)).getMessage().contains("sha256 distinto"));
    assertEquals(0, cache.list().length);

    // The manifest's only platform key is not this machine's, so no entry is found.
    manifiesto = manifiesto("plan9-mips", "0123456789abcdef".repeat(4));
    assertTrue(assertThrows(IOException.class, () -> preparar(null)).getMessage()
        .contains("todav\u00eda no tiene instalador"));

    IOException e = assertThrows(IOException.class,
        () -> Luz.preparar(new Instalador.Ajustes(base + "/no-existe.json", null), f -> { }));
    // The JDK server answers 404 for a path with no matching context.
    assertTrue(e.getMessage().contains("contest\u00f3 404"), e.getMessage());
  }

  @Test
  void plataformaDeMacNoSeConfundeConWindows() {
    String os = System.getProperty("os.name");
    try {
      // "Darwin" ends in "win", so a loose Windows check would misread it. The finally block
      // restores the real name for the other tests.
      System.setProperty("os.name", "Darwin");
      assertTrue(Luz.plataforma().startsWith("darwin-"), Luz.plataforma());
    } finally {
      System.setProperty("os.name", os);
    }
  }

  @Test
  void lanzadoresDaLosHalladosYLosQueFaltan() throws IOException {
    // The noise line is dropped, leaving the LANZADOR line and the FALTA line. FALTA prints the
    // title before the path, yet both sites come out with the same fields in the same places.
    List<Luz.Sitio> sitios = preparar(null).lanzadores(null);
    assertEquals(2, sitios.size());
    Luz.Sitio hallado = sitios.get(0), falta = sitios.get(1);
    assertEquals(List.of("vanilla", "/casa/.minecraft", "Minecraft Launcher", "false"),
        List.of(hallado.familia, hallado.ruta, hallado.titulo, "" + hallado.falta));
    assertEquals(List.of("prism", "/casa/prism", "Prism Launcher", "true"),
        List.of(falta.familia, falta.ruta, falta.titulo, "" + falta.falta));
  }

  @Test
  void lanzadoresConCarpetaLaPasaYUnFalloLanza() throws IOException {
    Luz luz = preparar(null);
    assertEquals("/otra", luz.lanzadores("/otra").get(0).ruta);
    // The script exits 1 after a FALLO line, and the exception message is the text after that tag.
    assertEquals("/mal no es una carpeta", assertThrows(IOException.class, () -> luz.lanzadores("/mal")).getMessage());
  }

  /** Apunta lo que oye, en orden. */
  private static final class Apunte implements Luz.Oyente {
    final List<String> oido = new ArrayList<>();
    public void linea(String tipo, String texto) { oido.add(tipo + " " + texto); }
    public void version(String nombre, String minecraft) { oido.add("version " + nombre + " " + minecraft); }
    public void progreso(int hecho, int total, long bytes, long bytesTotales) {
      oido.add("progreso " + hecho + " " + total + " " + bytes + " " + bytesTotales);
    }
    public void listo(String version, String carpeta, String servidor, int java) {
      oido.add("listo " + version + " " + carpeta + " " + servidor + " " + java);
    }
    public void fallo(String mensaje) { oido.add("fallo " + mensaje); }
  }

  @Test
  void instalarCuentaPasosVersionProgresoYListo() throws IOException {
    Apunte apunte = new Apunte();
    // The script echoes its sixth and fourth arguments, so the expected PASO line shows Luz
    // passing the site as family:path and the manifest URL.
    preparar(null).instalar(new Luz.Sitio("vanilla", "/casa/.minecraft", "Minecraft Launcher"), apunte);
    assertEquals(List.of(
        "paso instalando en vanilla:/casa/.minecraft desde " + base + "/manifiesto.json",
        "version 1.4 1.21.1",
        "progreso 1 2 10 20",
        "listo 1.4 /casa/.minecraft/welrovex juego.welrovex.example 21"), apunte.oido);
  }

  @Test
  void instalarAvisaUnFalloUnaVezYUnCodigoSinListo() throws IOException {
    Luz.Sitio sitio = new Luz.Sitio("vanilla", "/casa/.minecraft", "Minecraft Launcher");
    Apunte falla = new Apunte();
    preparar("falla").instalar(sitio, falla);
    // With -fija falla the script prints FALLO and exits 1, yet fallo is heard only once, not
    // again for the exit code.
    assertEquals(List.of("fallo no hay 9.9"), falla.oido);

    Apunte muere = new Apunte();
    preparar("muere").instalar(sitio, muere);
    // No tagged line and exit code 3: the message names the code and appends each stderr line
    // after a newline, and listo never comes.
    assertEquals(List.of("fallo el instalador termin\u00f3 con c\u00f3digo 3\nse ha roto\ndel todo"), muere.oido);
  }
}
