/*
 * Downloads a JSON manifest, picks the installer binary listed for the current OS and CPU, and
 * keeps it in a per-user cache folder, downloading it again whenever the cached file's SHA-256
 * differs from the manifest. preparar is the only way to build an instance. Each instance method
 * then runs that executable as a child process with a subcommand plus "-maquina", reads stdout
 * lines prefixed "WELROVEX " and hands each mark to a Lector written for that call. A separate
 * thread drains stderr into a small buffer that every call on the same instance shares. instalar
 * uses that buffer to explain a nonzero exit code.
 */
package welrovex.instalador;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Trabaja por el instalador oficial: lo baja, verifica su huella, y le
 * pregunta en modo máquina qué instalar y cómo va la instalación. */
final class Luz {

  /**
   * One launcher entry from the installer; falta is true only for entries sent with the FALTA
   * mark, and instalar passes it on as "familia:ruta".
   */
  static final class Sitio {
    final String familia, ruta, titulo;
    final boolean falta;
    Sitio(String familia, String ruta, String titulo) { this(familia, ruta, titulo, false); }
    Sitio(String familia, String ruta, String titulo, boolean falta) {
      this.familia = familia; this.ruta = ruta; this.titulo = titulo; this.falta = falta;
    }
  }

  /**
   * Callbacks that instalar makes on its own calling thread while it reads stdout; fallo is also
   * called after exit if neither listo nor fallo was reached.
   */
  interface Oyente {
    void linea(String tipo, String texto);
    void version(String nombre, String minecraft);
    void progreso(int hecho, int total, long bytes, long bytesTotales);
    void listo(String version, String carpeta, String servidor, int java);
    void fallo(String mensaje);
  }

  /**
   * The trailing space is part of the prefix, so a line like "WELROVEXPASO" is not treated as a
   * command.
   */
  private static final String MARCA = "WELROVEX ";

  private final File ejecutable;
  private final Instalador.Ajustes ajustes;

  private Luz(File ejecutable, Instalador.Ajustes ajustes) {
    this.ejecutable = ejecutable;
    this.ajustes = ajustes;
  }

  /** Baja el manifiesto y, si el instalador oficial no está en la caché o su
   * huella no coincide, lo baja verificando su sha256. */
  static Luz preparar(Instalador.Ajustes a, Avance avance) throws IOException {
    String plataforma = plataforma();
    // The manifest is fetched whole into memory on every call, even when the cached installer
    // turns out to be valid.
    byte[] crudo = bajar(a.manifiesto);
    Object raiz = Json.leer(new String(crudo, StandardCharsets.UTF_8));
    // Looks up luz.binarios.<plataforma>, for example luz.binarios.linux-amd64; a missing key or a
    // non-object value means no build for this platform.
    Object b = Json.en(raiz, "luz", "binarios", plataforma);
    if (!(b instanceof Map)) {
      throw new IOException("Welrovex todavía no tiene instalador para " + plataforma);
    }
    String url = (String) Json.en(b, "url");
    String sha = (String) Json.en(b, "sha256");
    String nombre = (String) Json.en(b, "ruta");
    Object tamanoJson = Json.en(b, "tamano");
    if (url == null || sha == null || nombre == null) {
      throw new IOException("el manifiesto no dice de dónde bajar el instalador");
    }
    // JSON numbers arrive here as Double; an absent or non-numeric size becomes -1, meaning
    // unknown, and bajarVerificado then relies on Content-Length.
    long tamano = tamanoJson instanceof Double ? ((Double) tamanoJson).longValue() : -1;

    File cache = cache();
    if (!cache.isDirectory() && !cache.mkdirs()) {
      throw new IOException("no se puede crear " + cache);
    }
    // The first 12 hash characters go into the name, so a sha starting "ab12cd34ef56" with ruta
    // "luz" gives "luz-ab12cd34ef56-luz", and a new release gets a new file.
    File destino = new File(cache, "luz-" + sha.substring(0, 12) + "-" + nombre);
    // An existing file is hashed again on every run, so a corrupted or tampered copy is replaced
    // by a fresh verified download.
    if (!destino.isFile() || !sha.equalsIgnoreCase(resumen(destino))) {
      bajarVerificado(url, sha, tamano, destino, avance);
    }
    if (!destino.canExecute() && !destino.setExecutable(true)) {
      throw new IOException("no se puede ejecutar " + destino);
    }
    // Reports completion even when nothing was downloaded, so progress always ends at 1.
    avance.parte(1);
    return new Luz(destino, a);
  }

  interface Avance { void parte(double fraccion); }

  // ---- plataforma y caché -------------------------------------------------

  static String plataforma() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    // Any OS name that is not Windows or macOS counts as linux; for example "Mac OS X" with arch
    // "aarch64" yields "darwin-arm64".
    String so = os.startsWith("win") ? "windows" : (os.contains("mac") || os.contains("darwin")) ? "darwin" : "linux";
    String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    // Every architecture other than aarch64 or arm64, including "x86", maps to amd64.
    String cpu = (arch.equals("aarch64") || arch.equals("arm64")) ? "arm64" : "amd64";
    return so + "-" + cpu;
  }

  static boolean esWindows() { return plataforma().startsWith("windows"); }

  static boolean esMac() { return plataforma().startsWith("darwin"); }

  /**
   * Windows uses LOCALAPPDATA\Welrovex\instalador, or the home folder when that variable is unset;
   * macOS uses ~/Library/Caches/Welrovex; other systems use XDG_CACHE_HOME/welrovex, falling back
   * to ~/.cache/welrovex when it is unset or empty.
   */
  private static File cache() {
    String casa = System.getProperty("user.home", ".");
    if (esWindows()) {
      String local = System.getenv("LOCALAPPDATA");
      return new File(local != null ? local : casa, "Welrovex" + File.separator + "instalador");
    }
    if (esMac()) {
      return new File(casa, "Library/Caches/Welrovex");
    }
    String xdg = System.getenv("XDG_CACHE_HOME");
    return new File(xdg != null && !xdg.isEmpty() ? xdg : casa + "/.cache", "welrovex");
  }

  // ---- descarga y verificación --------------------------------------------

  private static HttpURLConnection abrir(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(60000);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("User-Agent", "Welrovex-Instalador/" + Instalador.VERSION);
    // getResponseCode sends the request; every status other than 200, other 2xx codes included,
    // closes the connection and fails.
    int codigo = c.getResponseCode();
    if (codigo != 200) {
      c.disconnect();
      throw new IOException("el servidor de Welrovex contestó " + codigo + " a " + url);
    }
    return c;
  }

  private static byte[] bajar(String url) throws IOException {
    HttpURLConnection c = abrir(url);
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[16384];
      // Reading stops when read returns 0 or -1.
      for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
      return out.toByteArray();
    } finally {
      c.disconnect();
    }
  }

  private static void bajarVerificado(String url, String sha, long tamano, File destino,
                                      Avance avance) throws IOException {
    // The download goes to a ".parte" sibling, so destino is replaced only after the digest has
    // been checked.
    File parcial = new File(destino.getPath() + ".parte");
    MessageDigest md = sha256();
    HttpURLConnection c = abrir(url);
    // A positive manifest size takes precedence over Content-Length; if neither is positive, total
    // stays at most 0 and no progress is reported.
    long total = tamano > 0 ? tamano : c.getContentLengthLong();
    long hecho = 0;
    try (InputStream in = c.getInputStream();
         OutputStream out = new FileOutputStream(parcial)) {
      byte[] b = new byte[65536];
      for (int n; (n = in.read(b)) > 0; ) {
        out.write(b, 0, n);
        md.update(b, 0, n);
        hecho += n;
        // For example, 32 MiB received of 64 MiB reports 0.5; min caps the fraction at 1 if the
        // server sends more than expected.
        if (total > 0) avance.parte(Math.min(1, (double) hecho / total));
      }
    } finally {
      c.disconnect();
    }
    // The digest must match, and when the manifest gives a size the byte count must match too; a
    // mismatch deletes the partial file.
    if (!hex(md.digest()).equalsIgnoreCase(sha)
        || (tamano > 0 && hecho != tamano)) {
      Files.deleteIfExists(parcial.toPath());
      throw new IOException("el instalador bajado no es el que publica Welrovex"
          + " (sha256 distinto); vuelve a intentarlo");
    }
    // REPLACE_EXISTING lets a verified download overwrite a stale cached copy with the same name.
    Files.move(parcial.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static String resumen(File f) throws IOException {
    MessageDigest md = sha256();
    try (InputStream in = Files.newInputStream(f.toPath())) {
      byte[] b = new byte[65536];
      for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
    }
    return hex(md.digest());
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // toda JVM trae SHA-256
    }
  }

  private static String hex(byte[] datos) {
    StringBuilder s = new StringBuilder(datos.length * 2);
    // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff" and each byte
    // yields exactly two digits.
    for (byte b : datos) s.append(String.format("%02x", b & 0xff));
    return s.toString();
  }

  // ---- conversación con el instalador oficial en modo máquina -------------

  /** Lo que el instalador oficial ofrece instalar: los lanzadores que nombra
   * y los que marca como faltantes. */
  List<Sitio> lanzadores(String portada) throws IOException {
    List<String> args = new ArrayList<>();
    args.add("lanzadores");
    args.add("-maquina");
    // For example: lanzadores -maquina -lanzador <portada>; with a null portada, the flag is left
    // out entirely.
    if (portada != null) { args.add("-lanzador"); args.add(portada); }
    final List<Sitio> sitios = new ArrayList<>();
    // Single-element arrays let the anonymous Lector store results, since the locals it captures
    // must be effectively final.
    final String[] fallo = {null};
    int codigo = hablar(args, new Lector() {
      public void orden(String marca, String resto) {
        if (marca.equals("LANZADOR")) {
          // The -1 limit keeps trailing empty fields, so "a\tb\t" still gives three parts with an
          // empty titulo; lines with fewer than three fields are dropped.
          String[] p = resto.split("\t", -1);
          if (p.length >= 3) sitios.add(new Sitio(p[0], p[1], p[2]));
        } else if (marca.equals("FALTA")) {
          // aquí título y ruta llegan en el orden contrario
          String[] p = resto.split("\t", -1);
          if (p.length >= 3) sitios.add(new Sitio(p[0], p[2], p[1], true));
        } else if (marca.equals("FALLO")) {
          fallo[0] = resto;
        }
      }
    });
    // A FALLO message takes precedence over the exit code; if several arrive, the last one is
    // used.
    if (fallo[0] != null) throw new IOException(fallo[0]);
    if (codigo != 0) throw new IOException("el instalador terminó con código " + codigo);
    return sitios;
  }

  /** La carpeta que devuelve el instalador oficial, o null si no devuelve
   * ninguna. */
  String elegirCarpeta(String familia) throws IOException {
    List<String> args = new ArrayList<>();
    args.add("carpeta");
    args.add("-maquina");
    if (familia != null) { args.add("-lanzador"); args.add(familia); }
    final String[] carpeta = {null};
    // The exit code is ignored here; the last non-empty CARPETA line wins, and null comes back
    // when none arrives.
    hablar(args, new Lector() {
      public void orden(String marca, String resto) {
        if (marca.equals("CARPETA") && !resto.isEmpty()) carpeta[0] = resto;
      }
    });
    return carpeta[0];
  }

  void instalar(Sitio sitio, final Oyente oyente) {
    List<String> args = new ArrayList<>();
    args.add("instalar");
    args.add("-maquina");
    args.add("-manifiesto"); args.add(ajustes.manifiesto);
    args.add("-lanzador");
    // For example, familia "x" and ruta "/y" are sent as "-lanzador x:/y".
    args.add(sitio.familia + ":" + sitio.ruta);
    if (ajustes.fija != null) {
      args.add("-fija"); args.add(ajustes.fija);
    }
    // Set once listo or fallo has been called, so the later exit-code and exception checks do not
    // report a second outcome.
    final boolean[] cerrado = {false};
    try {
      int codigo = hablar(args, new Lector() {
        public void orden(String marca, String resto) {
          if (marca.equals("PASO") || marca.equals("HECHO") || marca.equals("AVISO")) {
            oyente.linea(marca.toLowerCase(Locale.ROOT), resto);
          } else if (marca.equals("VERSION")) {
            // The format is "nombre minecraft"; if there is no second word minecraft is empty.
            String[] p = resto.split(" ");
            oyente.version(p[0], p.length > 1 ? p[1] : "");
          } else if (marca.equals("PROGRESO")) {
            String[] p = resto.split(" ");
            // "3 10 1024 4096" becomes progreso(3, 10, 1024, 4096); lines with any other number of
            // words are skipped.
            if (p.length == 4) {
              oyente.progreso(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                  Long.parseLong(p[2]), Long.parseLong(p[3]));
            }
          } else if (marca.equals("LISTO")) {
            String[] p = resto.split("\t", -1);
            int java = 0;
            // Fields are version, game folder, server and Java version. A missing or unparsable
            // Java version becomes 0.
            try { java = p.length > 3 ? Integer.parseInt(p[3].trim()) : 0; }
            catch (NumberFormatException e) { /* un número torcido: cero */ }
            cerrado[0] = true;
            // For example, "1.2\t/home/u/.mc\t\t17" yields listo("1.2", "/home/u/.mc", "", 17).
            oyente.listo(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "", java);
          } else if (marca.equals("FALLO")) {
            cerrado[0] = true;
            oyente.fallo(resto);
          }
        }
      });
      if (!cerrado[0]) {
        // el instalador terminó sin decir LISTO ni FALLO: cuenta el código de salida
        oyente.fallo(codigo == 0 ? "el instalador terminó sin decir si acabó"
            : "el instalador terminó con código " + codigo + ultimasLineas());
      }
    } catch (IOException e) {
      // Covers failures to start the process or read its output; it is kept silent once an outcome
      // has already been delivered.
      if (!cerrado[0]) oyente.fallo(e.getMessage());
    }
  }

  private interface Lector { void orden(String marca, String resto); }

  /**
   * Holds at most the last 8 stderr lines; it is locked on itself because the drain thread writes
   * while the caller's thread reads.
   */
  private final Deque<String> errores = new ArrayDeque<>();

  /** Las últimas líneas que el instalador escribió por stderr, para
   * acompañar el código de salida. */
  private String ultimasLineas() {
    StringBuilder s = new StringBuilder();
    synchronized (errores) {
      // Blank lines are skipped, and each kept line starts with a newline so the text can follow
      // the exit-code message directly.
      for (String l : errores) if (!l.trim().isEmpty()) s.append('\n').append(l.trim());
    }
    return s.toString();
  }

  /** Corre el instalador oficial con los argumentos dados y pasa al lector
   * cada orden marcada de su salida. Devuelve su código de salida. */
  private int hablar(List<String> args, final Lector lector) throws IOException {
    List<String> cmd = new ArrayList<>();
    cmd.add(ejecutable.getAbsolutePath());
    cmd.addAll(args);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    // The child inherits this process's environment plus this one variable.
    pb.environment().put("WELROVEX_SIN_PAUSA", "1");
    final Process proceso = pb.start();
    // Closing stdin right away gives the child end-of-input immediately instead of leaving it
    // waiting on it.
    proceso.getOutputStream().close(); // el instalador no recibe nada por stdin
    synchronized (errores) {
      errores.clear();
    }
    // stderr se drena en paralelo, guardando las últimas líneas para diagnosticar
    // (sin drenarlo, si alguna vez se llena el buffer del SO el proceso se cuelga)
    final Thread hiloErrores = new Thread(new Runnable() {
      public void run() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
            proceso.getErrorStream(), StandardCharsets.UTF_8))) {
          for (String l; (l = r.readLine()) != null; ) {
            synchronized (Luz.this.errores) {
              Luz.this.errores.addLast(l);
              // Acts as a ring: the ninth line pushes out the oldest.
              if (Luz.this.errores.size() > 8) Luz.this.errores.removeFirst();
            }
          }
        } catch (IOException ignorado) {
        }
      }
    }, "Welrovex-Luz-stderr");
    // Daemon, so this thread never keeps the JVM running.
    hiloErrores.setDaemon(true);
    hiloErrores.start();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(
        proceso.getInputStream(), StandardCharsets.UTF_8))) {
      // Stdout is read on the calling thread until the child closes it, so every lector callback
      // runs on that thread before hablar returns.
      for (String l; (l = out.readLine()) != null; ) {
        // Only lines starting with "WELROVEX " are commands. The first word after it is the mark
        // and the rest follows the first space, so "WELROVEX LISTO" alone gives an empty rest.
        if (!l.startsWith(MARCA)) continue;
        String resto = l.substring(MARCA.length());
        int espacio = resto.indexOf(' ');
        // For example, "WELROVEX PASO bajando x" gives marca "PASO" and resto "bajando x".
        String marca = espacio < 0 ? resto : resto.substring(0, espacio);
        lector.orden(marca, espacio < 0 ? "" : resto.substring(espacio + 1));
      }
    }
    try {
      int codigo = proceso.waitFor();
      // The join is bounded so the last stderr lines usually land before ultimasLineas reads them,
      // without waiting forever.
      hiloErrores.join(2000);
      return codigo;
    } catch (InterruptedException e) {
      // On interruption the child is stopped and the interrupt flag is restored for the caller.
      proceso.destroy();
      Thread.currentThread().interrupt();
      throw new IOException("interrumpido");
    }
  }
}
