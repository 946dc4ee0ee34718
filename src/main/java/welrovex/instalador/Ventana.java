package welrovex.instalador;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * La ventana del instalador. Sus pantallas: elegir launcher, instalar (con barra de progreso),
 * listo y fallo. A la izquierda, el sello de Welrovex sobre un cielo animado.
 */
final class Ventana extends JComponent {

  private static final int ANCHO = 860;
  private static final int ALTO = 560;
  /** Dónde empieza el panel interactivo (lo de la derecha). */
  private static final int IZQ = 330;
  private static final int MARGEN = 48;

  private static final int X0 = IZQ + MARGEN;
  private static final int Y0 = 46;
  private static final int ANCHO_PANEL = 434;
  /** Hasta dónde llega el panel interactivo. La barra inferior empieza a partir de aquí. */
  private static final int ABAJO = 514;

  private final JFrame marco;
  private final Instalador.Ajustes ajustes;

  /** Por dónde va el cronómetro. Nos da la animación; el resto sólo dibuja con esto. */
  private final long empiezo = System.nanoTime();
  private double ahora;
  private double giro;
  private double ultimoFotograma;

  /** El fondo fijo: degradado, resplandores y panel izquierdo, pintados una vez. */
  private BufferedImage fondo;

  /** {x, y, fase} por estrella. */
  private final double[][] estrellas = new double[70][3];
  /** {x, periodo, fase} de las pepitas. */
  private final double[][] motas = new double[22][3];

  private Pantalla pantalla = Pantalla.INICIO;
  private double pantallaDesde;

  /** La chapa de debajo del emblema: qué vas a instalar, o qué has instalado. */
  private String chapa;

  // ----------------------------------------------------- inicio: elegir sitio

  private String textoInicio = "Preparando el instalador\u2026";
  private boolean preparado;
  private Luz luz;
  private final List<Luz.Sitio> sitios = new ArrayList<>();
  private final List<Luz.Sitio> faltan = new ArrayList<>();
  private int elegido = -1;
  private boolean eligiendo;
  /** Cuántos píxeles de la lista se han quedado por arriba. */
  private double desplazamiento;
  private Rectangle cajaLista = new Rectangle();
  private int altoLista;

  // ----------------------------------------------------- instalando

  private final List<Paso> pasos = new ArrayList<>();
  private Paso pasoActual;
  private double parte;
  private double parteVista;
  private String datosBarra = "Preparando\u2026";

  // ----------------------------------------------------- listo

  private String tituloListo = "\u00a1Welrovex est\u00e1 lista!";
  /**
   * With an empty family the generic instructions apply, and they do not use the version.
   */
  private String textoListo = queHacerDespues("", "");
  private final List<String[]> fichas = new ArrayList<>();
  private String carpetaDelJuego;
  private double listoDesde;

  // ----------------------------------------------------- algo no ha ido bien

  private String mensajeFallo = "";
  /** Qué se vuelve a hacer al pulsar Reintentar: instalar, o preparar. */
  private Runnable reintentar;

  /** Las zonas pulsables de la pantalla en curso, con lo que hacen al pulsarlas. */
  private final List<Zona> zonas = new ArrayList<>();
  /** El id del botón sobre el que está el ratón. */
  private String encima;

  // ------------------------------------------------------------------ ciclo

  private enum Pantalla { INICIO, INSTALANDO, LISTO, FALLO }

  /** Abre la ventana y empieza a preparar el instalador. */
  static void abrir(Instalador.Ajustes ajustes) {
    JFrame marco = new JFrame("Welrovex");
    Ventana ventana = new Ventana(marco, ajustes);
    marco.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    marco.setResizable(false);
    marco.setContentPane(ventana);

    // El mismo sello de la portada, como icono de la ventana (Dock, barra de tareas, Alt+Tab).
    try {
      // A missing resource makes ImageIO.read throw, and that ends up in the catch.
      BufferedImage icono = ImageIO.read(Ventana.class.getResource("/welrovex/emblema.png"));
      if (icono != null) marco.setIconImage(icono);
    } catch (Exception ignorado) { /* sin icono tampoco se cae nada */ }

    marco.pack();
    marco.setLocationRelativeTo(null); // centrado en la pantalla
    marco.setVisible(true);

    // Starts only after the window is visible, so the progress text has somewhere to show.
    ventana.empezar();
  }

  private Ventana(JFrame marco, Instalador.Ajustes ajustes) {
    this.marco = marco;
    this.ajustes = ajustes;
    this.chapa = "Instalador \u00b7 Welrovex " + ajustes.version(); // hasta saber la versión de verdad

    setPreferredSize(new Dimension(ANCHO, ALTO));
    setOpaque(true);
    setFocusable(true);

    // Estrellas y pepitas: semilla fija, para que la noche sea la misma cada vez.
    Random estrellitas = new Random(26);
    for (double[] s : estrellas) {
      s[0] = estrellitas.nextDouble() * ANCHO;
      s[1] = estrellitas.nextDouble() * ALTO;
      s[2] = estrellitas.nextDouble() * 4;
    }
    for (double[] m : motas) {
      m[0] = estrellitas.nextDouble() * ANCHO;
      // The period is 9 to 19 s and the phase 0 to 18 s.
      m[1] = 9 + estrellitas.nextDouble() * 10;
      m[2] = estrellitas.nextDouble() * 18;
    }

    MouseAdapter raton = new MouseAdapter() {
      private String pulsado;

      @Override public void mouseMoved(MouseEvent e) {
        Zona z = zonaEn(e.getX(), e.getY());
        encima = z == null ? null : z.id;
        setCursor(z == null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }

      @Override public void mouseExited(MouseEvent e) { encima = null; }

      @Override public void mousePressed(MouseEvent e) {
        Zona z = zonaEn(e.getX(), e.getY());
        // Only a left press counts, and only if it lands on a zone.
        pulsado = SwingUtilities.isLeftMouseButton(e) && z != null ? z.id : null;
      }

      @Override public void mouseReleased(MouseEvent e) {
        Zona z = zonaEn(e.getX(), e.getY());
        String empezado = pulsado;
        pulsado = null;
        // Se activa donde has soltado, pero sólo si has empezado aquí: así una pulsación que
        // se ha escapado fuera y vuelve no hace nada raro.
        if (z != null && z.id.equals(empezado) && z.accion != null) z.accion.run();
      }

      @Override public void mouseWheelMoved(MouseWheelEvent e) {
        // 36 px per wheel notch, only on the start screen and only over the list.
        if (pantalla == Pantalla.INICIO && cajaLista.contains(e.getPoint()))
          desplazar(e.getWheelRotation() * 36);
      }
    };
    addMouseListener(raton);
    addMouseMotionListener(raton);
    addMouseWheelListener(raton);

    // Un repintado cada 25 ms para la animación.
    new Timer(25, e -> repaint()).start();
  }

  /**
   * Searches from the end, so the zone added last (the one painted on top) wins where zones
   * overlap.
   */
  private Zona zonaEn(int x, int y) {
    for (int i = zonas.size() - 1; i >= 0; i--)
      if (zonas.get(i).forma.contains(x, y)) return zonas.get(i);
    return null;
  }

  private void desplazar(double cuanto) {
    // Clamps the offset to between 0 and max(0, altoLista − box height). Example: a list 278 px
    // tall in a 204 px box scrolls at most 74 px; a list shorter than the box never scrolls.
    // Double.MAX_VALUE lands exactly at the bottom.
    desplazamiento = Math.max(0, Math.min(Math.max(0, altoLista - cajaLista.height), desplazamiento + cuanto));
  }

  /**
   * Clears the hover so a button in the new screen does not start highlighted. pantallaDesde
   * restarts the entrance animation.
   */
  private void ver(Pantalla siguiente) {
    pantalla = siguiente;
    pantallaDesde = ahora;
    encima = null;
  }

  /** Al hilo de Swing. */
  private static void enSwing(Runnable r) { SwingUtilities.invokeLater(r); }

  private static void enSegundoPlano(String nombre, Runnable trabajo) {
    Thread hilo = new Thread(trabajo, "Welrovex-" + nombre);
    // Daemon threads do not keep the program running once the window has closed.
    hilo.setDaemon(true);
    hilo.start();
  }

  // -------------------------------------------------------------- preparar

  /**
   * Prepara el instalador y busca sitios donde instalar; mientras, el texto de inicio muestra
   * cuánto lleva.
   */
  private void empezar() {
    preparado = false;
    textoInicio = "Preparando el instalador\u2026";
    ver(Pantalla.INICIO);

    enSegundoPlano("preparar", () -> {
      try {
        // The callback runs on the preparing thread, so it is passed to Swing. It only writes
        // while not prepared, so a late progress update cannot overwrite the result text.
        Luz l = Luz.preparar(ajustes, frac -> enSwing(() -> {
          if (!preparado) textoInicio = "Preparando el instalador\u2026 " + Math.round(frac * 100) + " %";
        }));
        enSwing(() -> textoInicio = "Buscando Minecraft en este ordenador\u2026");
        List<Luz.Sitio> hallados = l.lanzadores(null);
        enSwing(() -> {
          luz = l;
          sitios.clear();
          faltan.clear();
          for (Luz.Sitio s : hallados) (s.falta ? faltan : sitios).add(s);
          // Selects the first found site, or none. With none, Install stays disabled.
          elegido = sitios.isEmpty() ? -1 : 0;
          preparado = true;
          // The message depends on how many usable sites were found: none, exactly one, or
          // several.
          textoInicio = sitios.isEmpty() ? "No hemos encontrado Minecraft en este ordenador. Elige la carpeta de tu launcher, o instala uno (el oficial, Prism, SKLauncher\u2026), \u00e1brelo una vez y vuelve a abrir este instalador."
              : sitios.size() == 1 ? "Hemos encontrado tu launcher. Welrovex se instalar\u00e1 ah\u00ed, con el servidor ya en tu lista."
              : "Hemos encontrado varios launchers. Elige en cu\u00e1l quieres jugar a Welrovex.";
        });
      } catch (Exception e) {
        // Se explica el error y se deja volver a intentarlo.
        enSwing(() -> fallo(explicar(e), this::empezar));
      }
    });
  }

  /** Traduce el error crudo a algo que sirva al usuario. */
  private static String explicar(Exception e) {
    String detalle = e.getMessage() != null ? e.getMessage() : e.toString();
    if (e instanceof SSLException)
      return "No se pudo hablar de forma segura con el servidor de Welrovex (" + detalle + "). Si tu Java es muy antiguo, actual\u00edzalo desde java.com y vuelve a abrir el instalador.";
    if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException)
      return "No hay conexi\u00f3n con el servidor de Welrovex (" + detalle + "). Revisa tu conexi\u00f3n y vuelve a intentarlo.";
    return detalle;
  }

  /** Que el jugador apunte a la carpeta de otro launcher. */
  private void otraCarpeta() {
    // Blocks a second folder picker while one is open or its search is still running, and anything
    // before preparing has finished.
    if (!preparado || eligiendo) return;
    String inicio = elegido >= 0 ? sitios.get(elegido).ruta : System.getProperty("user.home");
    // En Windows la carpeta la pide Luz; en los demás sistemas se pide aquí, antes de pasar
    // al hilo de fondo.
    String nativa = Luz.esWindows() ? null : pedirCarpeta(inicio);
    if (!Luz.esWindows() && nativa == null) return; // canceló

    eligiendo = true;
    enSegundoPlano("carpeta", () -> {
      try {
        String elegida = nativa != null ? nativa : luz.elegirCarpeta(inicio);
        // Cancelling returns early, but the finally still clears eligiendo.
        if (elegida == null) return;
        List<Luz.Sitio> hallados = luz.lanzadores(elegida);
        enSwing(() -> {
          if (hallados.isEmpty()) return;
          Luz.Sitio s = hallados.get(0);
          int i = -1;
          // Paths are compared case-insensitively, so picking a folder that is already listed
          // selects it instead of adding a duplicate.
          for (int k = 0; k < sitios.size(); k++) if (sitios.get(k).ruta.equalsIgnoreCase(s.ruta)) i = k;
          if (i < 0) { sitios.add(s); i = sitios.size() - 1; }
          elegido = i;
          textoInicio = "Welrovex se instalar\u00e1 en la carpeta elegida, con el servidor ya en la lista.";
          // desplazar clamps this on the next paint, which scrolls to the bottom where a newly
          // added card sits.
          desplazamiento = Double.MAX_VALUE; // que se vea hasta el final de la lista
        });
      } catch (IOException e) {
        enSwing(() -> textoInicio = e.getMessage());
      } finally {
        // Runs whether the search succeeds, is cancelled or throws, so the picker can always be
        // opened again.
        enSwing(() -> eligiendo = false);
      }
    });
  }

  /**
   * macOS usa el FileDialog nativo en modo carpetas; los demás, un JFileChooser sólo de
   * carpetas que enseña las ocultas, para que se vea .minecraft.
   */
  private String pedirCarpeta(String inicio) {
    if (Luz.esMac()) {
      // The property must be set before the dialog is built. It is restored in the finally so
      // later FileDialogs pick files again.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      try {
        FileDialog dialogo = new FileDialog(marco, "\u00bfD\u00f3nde instalo Welrovex?",
            FileDialog.LOAD);
        dialogo.setDirectory(inicio);
        dialogo.setVisible(true);
        // getFile is null when the dialog is cancelled.
        if (dialogo.getFile() == null) return null;
        return new File(dialogo.getDirectory(), dialogo.getFile()).getAbsolutePath();
      } finally {
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
      }
    }
    JFileChooser selector = new JFileChooser(inicio);
    selector.setDialogTitle("\u00bfD\u00f3nde instalo Welrovex?");
    selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    selector.setAcceptAllFileFilterUsed(false);
    selector.setFileHidingEnabled(false); // .minecraft es oculta
    return selector.showDialog(marco, "Instalar aqu\u00ed") == JFileChooser.APPROVE_OPTION
        && selector.getSelectedFile() != null ? selector.getSelectedFile().getAbsolutePath() : null;
  }

  // -------------------------------------------------------------- instalar

  private void instalar() {
    if (!preparado || elegido < 0) return;
    Luz.Sitio sitio = sitios.get(elegido);

    pasos.clear();
    pasoActual = null;
    parte = 0;
    parteVista = 0;
    datosBarra = "Preparando\u2026";
    ver(Pantalla.INSTALANDO);

    enSegundoPlano("instalar", () -> luz.instalar(sitio, new Luz.Oyente() {
      @Override public void linea(String clave, String texto) {
        enSwing(() -> nuevaLinea(clave, texto));
      }
      @Override public void version(String nombre, String minecraft) {
        enSwing(() -> chapa = "Welrovex " + nombre + " \u00b7 Minecraft " + minecraft);
      }
      @Override public void progreso(int hechos, int total, long bytes, long bytesTotales) {
        enSwing(() -> {
          // Progress uses bytes when their total is known, then the item count, else 0. Example: 5
          // MB of 20 MB gives 0.25, and so do 3 of 12 items.
          parte = bytesTotales > 0 ? (double) bytes / bytesTotales : (total > 0 ? (double) hechos / total : 0);
          datosBarra = bytesTotales > 0 ? megas(bytes) + " de " + megas(bytesTotales) : hechos + " de " + total;
        });
      }
      @Override public void listo(String version, String carpeta, String servidor, int java) {
        enSwing(() -> {
          if (pasoActual != null) pasoActual.estado = 1;
          parte = 1;
          carpetaDelJuego = carpeta;
          tituloListo = "\u00a1Welrovex " + version + " est\u00e1 lista!";
          textoListo = queHacerDespues(sitio.familia, version);
          fichas.clear();
          // An empty server name adds no card.
          if (!servidor.isEmpty()) fichas.add(new String[]{"Servidor", servidor});
          fichas.add(new String[]{sitio.titulo, sitio.ruta});
          if (java > 0) fichas.add(new String[]{"Necesitas", "Java " + java + " o m\u00e1s nuevo"});

          // Medio segundo con la barra llena antes de pasar a la pantalla final.
          Timer pausa = new Timer(500, e -> { listoDesde = ahora; ver(Pantalla.LISTO); });
          pausa.setRepeats(false);
          pausa.start();
        });
      }
      @Override public void fallo(String mensaje) {
        // Retrying calls instalar again, which rereads the selected site and resets the steps and
        // the bar.
        enSwing(() -> Ventana.this.fallo(mensaje, () -> instalar()));
      }
    }));
  }

  private void fallo(String mensaje, Runnable alReintentar) {
    // A null or empty message is shown as "Error desconocido".
    mensajeFallo = mensaje == null || mensaje.isEmpty() ? "Error desconocido" : mensaje;
    reintentar = alReintentar;
    ver(Pantalla.FALLO);
  }

  /** Lleva una línea del instalador a la lista de pasos. */
  private void nuevaLinea(String clave, String texto) {
    // "paso" closes the previous step and opens a new one. "hecho" closes the current one and, if
    // the text starts with "Welrovex ", uses it as the label. "aviso" adds a loose line and leaves
    // the current step open. Any other key is ignored.
    if (clave.equals("paso")) {
      if (pasoActual != null) pasoActual.estado = 1; // el anterior, hecho
      pasoActual = new Paso(bonito(texto), 0, ahora);
      pasos.add(pasoActual);
    } else if (clave.equals("hecho")) {
      if (pasoActual != null) {
        pasoActual.estado = 1;
        if (texto.startsWith("Welrovex ")) pasoActual.texto = texto;
        pasoActual = null;
      }
    } else if (clave.equals("aviso")) {
      pasos.add(new Paso(texto, 2, ahora)); // línea suelta, informativa
    }
  }

  /** Da a los pasos conocidos un texto más amable; a los demás, mayúscula inicial. */
  private static String bonito(String paso) {
    if (paso.startsWith("consultando el reparto")) return "Buscando la \u00faltima versi\u00f3n";
    if (paso.startsWith("instalando en")) return "Instalando en tu launcher";
    if (paso.startsWith("comprobando")) return "Descargando Welrovex";
    // The empty check keeps substring(0, 1) from throwing on an empty string.
    return paso.isEmpty() ? paso : paso.substring(0, 1).toUpperCase(Locale.ROOT) + paso.substring(1);
  }

  private static String megas(long bytes) {
    // Locale.ROOT keeps a dot as the decimal separator. Example: 1 572 864 bytes give "1.5 MB",
    // and 1 536 bytes round to "2 kB".
    if (bytes >= 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    if (bytes >= 1024) return (Math.round(bytes / 1024.0)) + " kB";
    return bytes + " B";
  }

  // --------------------------------------------------------- abrir la carpeta

  /**
   * Abre la carpeta del juego en el explorador de ficheros. Primero con Desktop.open; si no se
   * puede, con el abridor del sistema, y si tampoco hay, no pasa nada.
   */
  private void abrirCarpetaDelJuego() {
    if (carpetaDelJuego == null) return;
    File carpeta = new File(carpetaDelJuego);
    try {
      // Desktop.open is tried first. Any IOException or runtime failure falls through to the
      // system command.
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        Desktop.getDesktop().open(carpeta);
        return;
      }
    } catch (IOException | RuntimeException ignorada) {
      // sigue abajo
    }
    try {
      String abridor = Luz.esWindows() ? "explorer" : (Luz.esMac() ? "open" : "xdg-open");
      new ProcessBuilder(abridor, carpeta.getPath()).start();
    } catch (IOException ignorada) {
      // sin explorador de ficheros no hay más que hacer por aquí
    }
  }

  // =================================================================== pintar

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      Dibujo.suavizar(g2);

      double ahora = (System.nanoTime() - empiezo) / 1e9;
      // dt is capped at 0.1 s, so after a stall (window hidden, slow frame) the spin and the bar
      // move at most one tenth of a second's worth instead of jumping.
      double dt = Math.min(0.1, ahora - ultimoFotograma);
      ultimoFotograma = ahora;
      this.ahora = ahora;
      // One full turn of the seal every 6 s while installing, every 40 s otherwise.
      giro += dt * 2 * Math.PI / (pantalla == Pantalla.INSTALANDO ? 6 : 40);
      // Eases the shown value toward the real one. At 25 ms frames it closes a quarter of the gap
      // per frame.
      parteVista += (parte - parteVista) * Math.min(1, dt * 10); // la barra se desliza, no salta

      // Zones are rebuilt on every frame from what is actually painted, so a click only matches
      // the current screen. Until the first paint there are none and clicks do nothing.
      zonas.clear();

      pintarFondo(g2);
      pintarCielo(g2, ahora);
      pintarEmblema(g2, ahora);

      // Cada pantalla entra con un fundido y un pequeño deslizamiento hacia arriba.
      double u = Math.min(1, (ahora - pantallaDesde) / 0.45);
      // Cubic ease-out over 0.45 s. Example: halfway through (u = 0.5) the screen is already 87.5%
      // in.
      double entrada = 1 - Math.pow(1 - u, 3);
      Graphics2D capa = (Graphics2D) g2.create();
      capa.setComposite(Dibujo.opacidad(entrada));
      capa.translate(0, 14 * (1 - entrada));
      switch (pantalla) {
        case INICIO -> pintarInicio(capa, ahora);
        case INSTALANDO -> pintarInstalando(capa, ahora);
        case LISTO -> pintarListo(capa, ahora);
        default -> pintarFallo(capa, ahora);
      }
      capa.dispose();
    } finally {
      g2.dispose();
    }
  }

  // ------------------------------------------------------------- el fondo

  private void pintarFondo(Graphics2D g) {
    // Painted once and cached. This works because the window is not resizable and is always
    // ANCHO×ALTO.
    if (fondo == null) {
      fondo = new BufferedImage(ANCHO, ALTO, BufferedImage.TYPE_INT_RGB);
      Graphics2D g2 = fondo.createGraphics();
      Dibujo.suavizar(g2);

      // El cielo: un degradado oscuro en diagonal.
      g2.setPaint(new LinearGradientPaint(new Point2D.Double(ANCHO * 0.33, 0), new Point2D.Double(ANCHO * 0.67, ALTO), new float[]{0, 0.55f, 1},
          new Color[]{new Color(0x0A0D1C), new Color(0x141029), new Color(0x0C0A14)}));
      g2.fillRect(0, 0, ANCHO, ALTO);

      // Dos resplandores: uno arriba a la izquierda, achatado, y otro abajo a la derecha.
      Graphics2D mancha = (Graphics2D) g2.create();
      // Squashes the top-left glow vertically by 560/960. Its centre at 192 lands at about 112 px
      // on screen.
      mancha.scale(1, ALTO / 960.0);
      Dibujo.resplandor(mancha, ANCHO * 0.18, 192, 720, new Color(0x2A1F4F), 0.6f);
      mancha.dispose();
      Dibujo.resplandor(g2, ANCHO * 0.95, 616, 520, new Color(0x3A2410), 0.55f);

      // El panel de la izquierda, con un velo claro que se desvanece hacia abajo.
      g2.setPaint(new LinearGradientPaint(new Point2D.Double(0, 0), new Point2D.Double(0, ALTO),
          new float[]{0, 1}, new Color[]{new Color(255, 255, 255, 8), new Color(255, 255, 255, 0)}));
      g2.fillRect(0, 0, IZQ, ALTO);
      g2.setColor(Dibujo.BORDE);
      g2.drawLine(IZQ, 0, IZQ, ALTO);

      g2.dispose();
    }
    g.drawImage(fondo, 0, 0, null);
  }

  // ------------------------------------------------- el cielo que respira

  private void pintarCielo(Graphics2D g, double ahora) {
    // Las estrellas parpadean con un coseno, así el brillo cambia sin saltos.
    for (double[] e : estrellas) {
      double fase = (ahora + e[2]) * Math.PI / 2;
      // Brightness runs between 0.15 and 0.80 over a 4 s period. The per-star offset of up to 4 s
      // keeps the stars out of step.
      double brillo = 0.15 + ((1 - Math.cos(fase)) / 2) * 0.65;
      g.setColor(Dibujo.conAlfa(Color.WHITE, brillo));
      g.fill(new Ellipse2D.Double(e[0], e[1], 2, 2));
    }

    // Las pepitas de oro nacen abajo y se apagan arriba.
    for (double[] m : motas) {
      // Each speck lives m[1] seconds (9 to 19). Its offset of up to 18 s spreads their starting
      // points.
      double vida = ((ahora + m[2]) % m[1]) / m[1]; // 0 → 1
      // Fades in to 0.9 over the first 10% of its life, then fades linearly to 0.
      double alfa = vida < 0.10 ? vida / 0.10 * 0.9 : 0.9 * (1 - (vida - 0.10) / 0.90);
      double grande = 0.6 + vida * 0.5;
      // Starts 10 px below the bottom and rises 620 px, ending 50 px above the top, so it is never
      // seen appearing or vanishing.
      double y = ALTO + 10 - 620 * vida;
      Dibujo.resplandor(g, m[0], y, 9 * grande, Dibujo.conAlfa(Dibujo.ORO, 0.6 * alfa), 1);
      g.setColor(Dibujo.conAlfa(Dibujo.ORO, alfa));
      double r = 1.5 * grande;
      g.fill(new Ellipse2D.Double(m[0] - r, y - r, r * 2, r * 2));
    }
  }

  // ------------------------------------------------- el sello

  private void pintarEmblema(Graphics2D g, double ahora) {
    double cx = IZQ / 2.0;
    double cy = 209;

    // Un vaivén suave que va y viene cada cuatro segundos.
    double entrada = 0.5 - 0.5 * Math.cos(ahora * Math.PI / 2);
    Dibujo.sello(g, cx, cy, 190, giro, entrada);

    Dibujo.nombre(g, "WELROVEX", cx, cy + 143, 34, 9);

    g.setFont(Dibujo.letra(13f).deriveFont(Collections.singletonMap(TextAttribute.TRACKING, 0.12)));
    g.setColor(Dibujo.SUAVE);
    String lema = "UN MUNDO EN MOVIMIENTO";
    g.drawString(lema, (float) (cx - g.getFontMetrics().stringWidth(lema) / 2.0), (float) (cy + 175));

    // La chapa, con su texto centrado.
    g.setFont(Dibujo.letra(12f));
    FontMetrics m = g.getFontMetrics();
    // 12 px of padding on each side of the text.
    int ancho = m.stringWidth(chapa) + 24;
    RoundRectangle2D chapita = Dibujo.redondo(cx - ancho / 2.0, cy + 193, ancho, 26, 13);
    g.setColor(new Color(242, 194, 101, 20));
    g.fill(chapita);
    g.setColor(new Color(242, 194, 101, 90));
    g.setStroke(new BasicStroke(1));
    g.draw(chapita);
    g.setColor(Dibujo.ORO);
    // 2 px de ajuste al ojo.
    g.drawString(chapa, (float) (cx - m.stringWidth(chapa) / 2.0),
        (float) (cy + 193 + 13 + m.getAscent() / 2f - 2));
  }

  // -------------------------------------------------------------- titular

  /** Pinta el título y devuelve por dónde sigue el contenido (en píxeles desde arriba). */
  private int titulo(Graphics2D g, String titulo, int y) {
    g.setFont(Dibujo.seminegrita(26f));
    g.setColor(Dibujo.TEXTO);
    FontMetrics m = g.getFontMetrics();
    g.drawString(titulo, X0, y + m.getAscent());
    return y + m.getHeight() + 6;
  }

  private int sub(Graphics2D g, String texto, int y) {
    return Dibujo.parrafo(g, Dibujo.marcado(texto), Dibujo.letra(14f), Dibujo.seminegrita(14f),
        Dibujo.SUAVE, Dibujo.TEXTO, X0, y, 430, 22);
  }

  // ============================================================ las pantallas

  private void pintarInicio(Graphics2D g, double ahora) {
    int y = titulo(g, "Bienvenido a Welrovex", Y0);
    y = sub(g, textoInicio, y);

    if (preparado) {
      y += 22;
      // The list stops 70 px above ABAJO (at 444), clear of the button at 466. It is never taller
      // than 204 px.
      int bajo = Math.min(ABAJO - 70, y + 204);
      cajaLista = new Rectangle(X0 - 6, y, ANCHO_PANEL + 12, bajo - y);
      // Each card is 62 px tall with a 10 px gap, so 72 px per row. The trailing gap is dropped.
      // Example: 2 found sites, the "other folder" card and 1 missing one give 4·72 − 10 = 278 px.
      altoLista = (sitios.size() + 1 + faltan.size()) * 72 - 10;
      // Re-clamps the stored offset against the new height, for example after a scroll to the end
      // or after a site was added.
      desplazar(0); // por si la lista ha cambiado de tamaño

      Graphics2D lista = (Graphics2D) g.create();
      lista.clip(cajaLista);
      int yy = (int) (y - desplazamiento);

      for (int i = 0; i < sitios.size(); i++) {
        // A copy of i for the lambda, since the loop variable keeps changing.
        int indice = i;
        Luz.Sitio s = sitios.get(i);
        tarjeta(lista, "sitio" + i, yy, iconoDe(s.familia), s.titulo, s.ruta, i == elegido, false,
            () -> elegido = indice);
        yy += 72;
      }

      // La escotilla de emergencia: la carpeta de un launcher que no se ha encontrado solo.
      tarjeta(lista, "otra", yy, "otra", "Elegir otra carpeta\u2026",
          "La .minecraft de otro launcher, o donde t\u00fa quieras", false, true, this::otraCarpeta);
      yy += 72;

      for (Luz.Sitio s : faltan) {
        tarjetaQueFalta(lista, yy, s);
        yy += 72;
      }
      lista.dispose();

      // Si quedan cosas debajo, se pinta un desvanecido: se ve que hay más lista.
      if (altoLista > cajaLista.height && desplazamiento < altoLista - cajaLista.height - 1) {
        g.setPaint(new LinearGradientPaint(new Point2D.Double(0, bajo - 26), new Point2D.Double(0, bajo),
            new float[]{0, 1}, new Color[]{new Color(16, 13, 34, 0), new Color(16, 13, 34, 230)}));
        g.fillRect(cajaLista.x, bajo - 26, cajaLista.width, 26);
      }
    } else {
      // Un aro que gira mientras se prepara el instalador.
      g.setColor(Dibujo.ORO);
      g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.draw(new Arc2D.Double(X0, y + 24, 22, 22, -ahora * 400, 270, Arc2D.OPEN));
    }

    // El botón va siempre a la misma altura.
    int bot = boton(g, "instalar", "Instalar Welrovex", X0, 466, true, preparado && elegido >= 0, this::instalar);

    g.setFont(Dibujo.letra(12f));
    g.setColor(Dibujo.TENUE);
    Dibujo.parrafo(g, "No toca tu Minecraft: Welrovex usa su propia carpeta.", Dibujo.letra(12f),
        Dibujo.TENUE, bot + 14, 474, X0 + ANCHO_PANEL - (bot + 14), 16);
  }

  private static String iconoDe(String familia) {
    // Unknown families fall back to the vanilla icon.
    return familia.equals("prism") || familia.equals("modrinth") || familia.equals("curseforge") ? familia : "vanilla";
  }

  /** Qué hacer después de instalar, según el launcher. */
  static String queHacerDespues(String familia, String version) {
    String al_dia = " Cada vez que juegues se pondr\u00e1 al d\u00eda sola.";
    if (familia.equals("modrinth"))
      return "Abre el *Modrinth App* (si ya estaba abierto, ci\u00e9rralo y vuelve a abrirlo),"
          + " entra en *\u00abWelrovex " + version + "\u00bb* y dale a *Jugar*." + al_dia;
    if (familia.equals("curseforge"))
      return "Abre el *CurseForge App* (si ya estaba abierto, ci\u00e9rralo y vuelve a abrirlo),"
          + " entra en *\u00abWelrovex " + version + "\u00bb* y dale a *Jugar*." + al_dia;
    return "Abre tu launcher de Minecraft, elige el perfil *\u00abWelrovex\u00bb* y dale a *Jugar*." + al_dia;
  }

  /**
   * Un launcher conocido que no está instalado en este ordenador: se pinta apagado y sin
   * zona pulsable, con lo que hay que hacer para poder usarlo.
   */
  private void tarjetaQueFalta(Graphics2D g0, int y, Luz.Sitio s) {
    Graphics2D g = (Graphics2D) g0.create();
    // Painted at 42% opacity and added to no zone, so it cannot be clicked.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.42f));
    RoundRectangle2D forma = Dibujo.redondo(X0, y, ANCHO_PANEL, 62, 14);
    g.setColor(Dibujo.TARJETA);
    g.fill(forma);
    g.setColor(Dibujo.BORDE);
    g.draw(forma);

    Dibujo.icono(g, iconoDe(s.familia), X0 + 16, y + 14);

    int x = X0 + 16 + 34 + 14;
    g.setFont(Dibujo.seminegrita(14f));
    g.setColor(Dibujo.TEXTO);
    g.drawString(s.titulo, x, y + 28);
    g.setFont(Dibujo.letra(11.5f));
    g.setColor(Dibujo.TENUE);
    g.drawString(Dibujo.cortarPorElMedio("No instalado \u00b7 " + s.ruta
        + " \u00b7 inst\u00e1lalo, \u00e1brelo una vez y vuelve aqu\u00ed", g.getFontMetrics(), ANCHO_PANEL - (x - X0) - 16), x, y + 45);
    g.dispose();
  }

  private void tarjeta(Graphics2D g0, String id, int y, String icono,
                       String titulo, String ruta, boolean elegida, boolean escotilla, Runnable alElegir) {
    boolean encimaDe = id.equals(encima);
    Graphics2D g = (Graphics2D) g0.create();
    int x = X0 + (encimaDe ? 3 : 0); // un pasito a la derecha, no un temblor
    RoundRectangle2D forma = Dibujo.redondo(x, y, ANCHO_PANEL, 62, 14);

    g.setColor(elegida ? new Color(242, 194, 101, 26) : (escotilla
        ? new Color(0, 0, 0, 0) : (encimaDe ? Dibujo.TARJETA_ENCIMA : Dibujo.TARJETA)));
    g.fill(forma);
    g.setColor(elegida ? new Color(242, 194, 101, 178) : Dibujo.BORDE);
    g.setStroke(escotilla ? new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
        10f, new float[]{5, 4}, 0) : new BasicStroke(1));
    g.draw(forma);

    Dibujo.icono(g, icono, x + 16, y + 14);

    int tx = x + 16 + 34 + 14;
    // Normal cards reserve 46 px on the right for the selection circle. The "other folder" card
    // needs only 16 px.
    int maximo = ANCHO_PANEL - (tx - x) - (escotilla ? 16 : 46);
    g.setFont(Dibujo.seminegrita(14f));
    g.setColor(escotilla ? Dibujo.ORO : Dibujo.TEXTO);
    g.drawString(titulo, tx, y + 28);
    g.setFont(Dibujo.letra(11.5f));
    g.setColor(Dibujo.TENUE);
    FontMetrics mr = g.getFontMetrics();
    g.drawString(Dibujo.cortarPorElMedio(ruta, mr, maximo), tx, y + 45);

    if (!escotilla) {
      // el círculo de la derecha, relleno cuando es el tuyo
      double cx = x + ANCHO_PANEL - 16 - 16, cy = y + 23;
      g.setStroke(new BasicStroke(2));
      g.setColor(elegida ? Dibujo.ORO : Dibujo.TENUE);
      g.draw(new Ellipse2D.Double(cx + 1, cy + 1, 14, 14));
      if (elegida) g.fill(new Ellipse2D.Double(cx + 4.4, cy + 4.4, 7.2, 7.2));
    }
    g.dispose();
    // The zone is clipped to the list box, so a card scrolled out of view cannot catch clicks over
    // the title or the button. A card that is fully hidden gets no zone at all.
    Rectangle visible = forma.getBounds().intersection(cajaLista);
    if (!visible.isEmpty()) zonas.add(new Zona(visible, id, alElegir));
  }

  /**
   * Un botón pintado a mano. Los primarios son dorados y, si están activos, los cruza un
   * brillo de vez en cuando; los secundarios, de vidrio.
   *
   * @return la x donde ha acabado el botón (para apilarlos en fila).
   */
  private int boton(Graphics2D g0, String id, String texto, int x, int y,
                    boolean primario, boolean activo, Runnable alPulsar) {
    Graphics2D g = (Graphics2D) g0.create();
    // Hover only counts on active buttons, so a disabled one neither lifts nor glows.
    boolean encimaDe = activo && id.equals(encima);
    int sube = encimaDe ? -1 : 0;
    Font f = primario ? Dibujo.negrita(15f) : Dibujo.letra(14f);
    FontMetrics mf = g.getFontMetrics(f);
    int ancho = mf.stringWidth(texto) + (primario ? 60 : 40), alto = primario ? 48 : 46;
    RoundRectangle2D forma = Dibujo.redondo(x, y + sube + (primario ? 0 : 1), ancho, alto, 12);

    if (primario) {
      if (activo) {
        // El resplandor (seis anillos suaves) y, dentro, el dorado.
        for (int i = 6; i >= 1; i--) {
          g.setColor(new Color(217, 150, 58, encimaDe ? 14 : 10));
          g.fill(Dibujo.redondo(x - i + 2, y + sube + 8 - i / 2.0 + 4, ancho + 2 * i - 4, alto, 12 + i));
        }
        g.setPaint(new LinearGradientPaint(new Point2D.Double(0, y + sube), new Point2D.Double(0, y + sube + alto),
            new float[]{0, 0.4f, 1}, new Color[]{new Color(0xFFE09A), Dibujo.ORO, Dibujo.ORO_2}));
      } else {
        g.setPaint(new LinearGradientPaint(new Point2D.Double(0, y), new Point2D.Double(0, y + alto),
            new float[]{0, 1}, new Color[]{new Color(0x6E6A62), new Color(0x57524A)}));
      }
      g.fill(forma);

      // El brillo que cruza el botón: un listón de luz en diagonal, cada 3,2 segundos.
      if (activo) {
        // The sweep fills only the last 40% of each 3.2 s cycle, about 1.28 s. Over that time x0
        // runs from 0.6 widths left of the button to 1.3 widths right of its start, so the streak
        // enters and leaves fully outside the button.
        double onda = (ahora % 3.2) / 3.2;
        if (onda > 0.6) {
          double cuando = (onda - 0.6) / 0.4;
          double x0 = x - ancho * 0.6 + cuando * (ancho * 1.9);
          Graphics2D d = (Graphics2D) g.create();
          d.clip(forma);
          d.shear(-0.36, 0);
          // The shear slants lower rows to the left, and this translate cancels it on the button's
          // top edge, so the streak leans without sliding sideways. For a point on that top row,
          // x' = x + 0.36·(y + sube) − 0.36·(y + sube) = x.
          d.translate(0.36 * (y + sube), 0);
          d.setPaint(new LinearGradientPaint(new Point2D.Double(x0, 0), new Point2D.Double(x0 + ancho * 0.4, 0),
              new float[]{0, 0.5f, 1}, new Color[]{new Color(255, 255, 255, 0),
              new Color(255, 255, 255, 140), new Color(255, 255, 255, 0)}));
          d.fillRect((int) x0, y + sube, (int) (ancho * 0.4) + 1, alto);
          d.dispose();
        }
        g.setColor(new Color(255, 255, 255, 150));
        g.drawLine(x + 10, y + sube + 1, x + ancho - 10, y + sube + 1);
        if (encimaDe) {
          g.setColor(new Color(255, 255, 255, 18));
          g.fill(forma);
        }
      }
      g.setColor(activo ? new Color(0x2A1A05) : new Color(0x2E2B27));
    } else {
      g.setColor(encimaDe ? new Color(255, 255, 255, 26) : Dibujo.TARJETA);
      g.fill(forma);
      g.setColor(Dibujo.BORDE);
      g.draw(forma);
      g.setColor(Dibujo.TEXTO);
    }

    g.setFont(f);
    // Centrado vertical con el ascenso y el descenso de la letra.
    g.drawString(texto, x + (ancho - mf.stringWidth(texto)) / 2f,
        (float) (forma.getY() + (alto + mf.getAscent() - mf.getDescent()) / 2.0));
    g.dispose();
    // Only active buttons get a clickable zone.
    if (activo) zonas.add(new Zona(new Rectangle(x, y, ancho, alto), id, alPulsar));
    return x + ancho;
  }

  private void pintarInstalando(Graphics2D g, double ahora) {
    int y = titulo(g, "Instalando Welrovex", Y0);
    y = sub(g, "Esto s\u00f3lo tarda un momento.", y);
    y += 22;

    for (Paso p : pasos) {
      // Cada línea entra deslizándose, y la animación se para sola cuando acaba.
      double entrada = Math.min(1, (ahora - p.nacido) / 0.35);
      Graphics2D f = (Graphics2D) g.create();
      f.setComposite(Dibujo.opacidad(entrada));
      f.translate(-8 * (1 - entrada), 0);

      int x = X0;
      // el circulito del paso
      f.setStroke(new BasicStroke(2));
      Ellipse2D circ = new Ellipse2D.Double(x + 1, y + 1, 18, 18);
      if (p.estado == 0) {
        f.setColor(new Color(255, 255, 255, 38));
        f.draw(circ);
        f.setColor(Dibujo.ORO);
        f.draw(new Arc2D.Double(x + 1, y + 1, 18, 18, -ahora * 450, 270, Arc2D.OPEN));
      } else if (p.estado == 1) {
        f.setColor(new Color(123, 227, 154, 38));
        f.fill(circ);
        f.setColor(Dibujo.VERDE);
        f.draw(circ);
        f.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        f.draw(new Line2D.Double(x + 6, y + 10.5, x + 9, y + 13.5));
        f.draw(new Line2D.Double(x + 9, y + 13.5, x + 14.5, y + 7));
      } else {
        f.setColor(Dibujo.ORO);
        f.draw(circ);
        f.setFont(Dibujo.negrita(12f));
        f.drawString("!", x + 10 - f.getFontMetrics().stringWidth("!") / 2f, y + 14.5f);
      }

      f.setFont(Dibujo.letra(14f));
      f.setColor(p.estado == 1 ? Dibujo.TEXTO : Dibujo.SUAVE);
      FontMetrics mp = f.getFontMetrics();
      f.drawString(Dibujo.cortarPorElMedio(p.texto, mp, 400), x + 32, y + 10 + mp.getAscent() / 2f - 2);
      f.dispose();
      y += 32;
    }

    // The bar never sits higher than 250 px, so it does not jump up while the first steps arrive.
    barra(g, Math.max(y + 18, 250), ahora);
  }

  private void barra(Graphics2D g, int y, double ahora) {
    RoundRectangle2D guia = Dibujo.redondo(X0, y, ANCHO_PANEL, 12, 6);
    g.setColor(new Color(255, 255, 255, 18));
    g.fill(guia);
    g.setColor(Dibujo.BORDE);
    g.setStroke(new BasicStroke(1));
    g.draw(guia);

    double anchoRelleno = ANCHO_PANEL * Math.max(0, Math.min(1, parteVista));
    // Below 1 px the fill is skipped.
    if (anchoRelleno > 1) {
      RoundRectangle2D relleno = Dibujo.redondo(X0, y, anchoRelleno, 12, 6);
      // El resplandor en la punta, que es donde se está trabajando.
      Dibujo.resplandor(g, X0 + anchoRelleno, y + 6, 22, new Color(242, 194, 101, 90), 1);
      // The extra 0.01 keeps the gradient's end point distinct from its start.
      g.setPaint(new LinearGradientPaint(new Point2D.Double(X0, 0), new Point2D.Double(X0 + anchoRelleno + 0.01, 0),
          new float[]{0, 0.7f, 1}, new Color[]{Dibujo.ORO_3, Dibujo.ORO, new Color(0xFFF0C4)}));
      g.fill(relleno);

      // Rayas diagonales que avanzan sobre el relleno.
      Graphics2D franja = (Graphics2D) g.create();
      franja.clip(relleno);
      franja.setColor(new Color(255, 255, 255, 46));
      franja.setStroke(new BasicStroke(7));
      // Stripes move at 28 px/s and wrap every 20 px, their spacing, so the motion looks
      // continuous. Starting 20 px early covers the left edge.
      double desde = X0 - 20 + (ahora * 28) % 20;
      for (double x = desde; x < X0 + anchoRelleno + 20; x += 20)
        franja.draw(new Line2D.Double(x, y + 14, x + 14, y - 2));
      franja.dispose();
    }

    g.setFont(Dibujo.letra(12.5f));
    g.setColor(Dibujo.SUAVE);
    FontMetrics m = g.getFontMetrics();
    g.drawString(datosBarra, X0, y + 21 + m.getAscent());
    // Shows the real value, not the eased one, capped at 100%.
    String porcentaje = Math.round(Math.min(1, parte) * 100) + "%";
    g.setFont(Dibujo.negrita(12.5f));
    g.setColor(Dibujo.ORO);
    g.drawString(porcentaje, X0 + ANCHO_PANEL - g.getFontMetrics().stringWidth(porcentaje), y + 21 + m.getAscent());
  }

  private void pintarListo(Graphics2D g, double ahora) {
    double vida = ahora - listoDesde;
    int y = Y0;

    // El aro verde se dibuja solo, y la marca se va escribiendo detrás.
    double tramo = Math.max(0, Math.min(1, (vida - 0.10) / 0.70));
    double trazo = Math.max(0, Math.min(1, (vida - 0.65) / 0.45));
    Graphics2D c = (Graphics2D) g.create();
    c.translate(X0, y);
    c.scale(0.95, 0.95);
    c.setColor(new Color(123, 227, 154, 20));
    c.fill(new Ellipse2D.Double(4, 4, 72, 72));
    c.setColor(Dibujo.VERDE);
    c.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    c.draw(new Arc2D.Double(4, 4, 72, 72, 90, 360 * tramo, Arc2D.OPEN));
    c.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    // The check is drawn as (24,41) to (35,52) to (57,29), about 15.6 + 31.8 = 47.4 px long.
    trazo(c, new double[]{24, 41, 35, 52, 57, 29}, trazo);
    c.dispose();
    y += 94;

    y = titulo(g, tituloListo, y);
    y = sub(g, textoListo, y);
    y += 22;

    int x = X0;
    for (String[] f : fichas) {
      // Fichas con lo instalado, en filas que saltan cuando no caben.
      Font fe = Dibujo.letra(11f), fv = Dibujo.letra(13f);
      FontMetrics me = g.getFontMetrics(fe), mv = g.getFontMetrics(fv);
      String valor = Dibujo.cortarPorElMedio(f[1], mv, ANCHO_PANEL - 28);
      int ancho = Math.max(me.stringWidth(f[0].toUpperCase(Locale.ROOT)) + 12, mv.stringWidth(valor)) + 28;
      // Wraps to a new row only when a card is not the first in its row, so a card that is too
      // wide still goes somewhere.
      if (x > X0 && x + ancho > X0 + ANCHO_PANEL) { x = X0; y += 58; }
      RoundRectangle2D tar = Dibujo.redondo(x, y, ancho, 50, 12);
      g.setColor(Dibujo.TARJETA);
      g.fill(tar);
      g.setColor(Dibujo.BORDE);
      g.draw(tar);
      g.setFont(fe.deriveFont(Collections.singletonMap(TextAttribute.TRACKING, 0.08)));
      g.setColor(Dibujo.TENUE);
      g.drawString(f[0].toUpperCase(Locale.ROOT), x + 14, y + 8 + me.getAscent());
      g.setFont(fv);
      g.setColor(Dibujo.TEXTO);
      g.drawString(valor, x + 14, y + 25 + mv.getAscent());
      x += ancho + 10;
    }

    // Play exits with status 0; Close on the failure screen uses 1.
    int bajo = boton(g, "jugar", "\u00a1A jugar!", X0, 466, true, true, () -> System.exit(0));
    boton(g, "carpeta", "Abrir la carpeta del juego", bajo + 12, 466, false,
        carpetaDelJuego != null, this::abrirCarpetaDelJuego);
  }

  /** Dibuja la polilínea sólo hasta la fracción {@code parte} de su largo total. */
  private static void trazo(Graphics2D g, double[] puntos, double parte) {
    double largoTotal = 0;
    // Points come as x,y pairs. Each step adds the segment that ends at pair i.
    for (int i = 2; i < puntos.length; i += 2)
      largoTotal += Math.hypot(puntos[i] - puntos[i - 2], puntos[i + 1] - puntos[i - 1]);
    double queda = largoTotal * parte;
    int i = 2;
    while (i < puntos.length && queda > 0) {
      double dx = puntos[i] - puntos[i - 2], dy = puntos[i + 1] - puntos[i - 1];
      double largo = Math.hypot(dx, dy);
      // Only the segment where the budget runs out is drawn partly. Example: at parte 0.5 the
      // check draws its first segment whole and about a quarter of the second.
      double parcial = Math.min(1, queda / largo);
      g.draw(new Line2D.Double(
          puntos[i - 2], puntos[i - 1], puntos[i - 2] + dx * parcial, puntos[i - 1] + dy * parcial));
      queda -= largo;
      i += 2;
    }
  }

  private void pintarFallo(Graphics2D g, double ahora) {
    int y = titulo(g, "Algo no ha salido bien", Y0);
    y = sub(g, "No se ha podido terminar la instalaci\u00f3n. Revisa tu conexi\u00f3n y vuelve a intentarlo.", y);
    y += 20;

    Font fm = Dibujo.letra(13.5f);
    FontMetrics mm = g.getFontMetrics(fm);
    List<String> lineas = Dibujo.partir(mensajeFallo, mm, ANCHO_PANEL - 32);
    // Capped at 170 px, which is room for 7 lines (7·20 + 28 = 168). Longer messages are cut by
    // the clip below.
    int alto = Math.min(170, lineas.size() * 20 + 28);
    RoundRectangle2D caja = Dibujo.redondo(X0, y, ANCHO_PANEL, alto, 12);
    g.setColor(new Color(255, 138, 122, 20));
    g.fill(caja);
    g.setColor(new Color(255, 138, 122, 90));
    g.setStroke(new BasicStroke(1));
    g.draw(caja);
    Graphics2D recorte = (Graphics2D) g.create();
    recorte.clip(caja);
    recorte.setFont(fm);
    recorte.setColor(new Color(0xFFD3CC));
    int ye = y + 14 + mm.getAscent();
    for (String linea : lineas) {
      recorte.drawString(linea, X0 + 16, ye);
      ye += 20;
    }
    recorte.dispose();

    int bajo = boton(g, "reintentar", "Reintentar", X0, 466, true, reintentar != null, () -> {
      if (reintentar != null) reintentar.run();
    });
    boton(g, "cerrar", "Cerrar", bajo + 12, 466, false, true, () -> System.exit(1));
  }

  // ================================================================== datos

  private static final class Paso {
    String texto;
    /** 0 en curso, 1 hecho, 2 aviso suelto (con un signo de admiración). */
    int estado;
    final double nacido;
    Paso(String texto, int estado, double nacido) { this.texto = texto; this.estado = estado; this.nacido = nacido; }
  }

  /** Una zona pulsable: dónde está, cómo se llama y qué hace al pulsarla. */
  private static final class Zona {
    final Shape forma;
    final String id;
    final Runnable accion;
    Zona(Shape forma, String id, Runnable accion) { this.forma = forma; this.id = id; this.accion = accion; }
  }
}
