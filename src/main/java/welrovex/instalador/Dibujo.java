package welrovex.instalador;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Lo que la ventana dibuja a mano: colores, letras, formas, resplandores, el sello y los textos. */
final class Dibujo {

  static final Color TEXTO = new Color(0xF4EFE6);
  static final Color SUAVE = new Color(226, 220, 240, 178);
  static final Color TENUE = new Color(226, 220, 240, 112);
  static final Color ORO = new Color(242, 194, 101);
  static final Color ORO_2 = new Color(217, 150, 58);
  static final Color ORO_3 = new Color(150, 92, 28);
  static final Color VERDE = new Color(123, 227, 154);
  static final Color BORDE = new Color(255, 255, 255, 30);
  static final Color TARJETA = new Color(255, 255, 255, 10);
  static final Color TARJETA_ENCIMA = new Color(255, 255, 255, 20);

  /** Una sola familia de letra para todo. */
  private static final Font BASE = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

  /** El sello, leído una vez; null si no se ha podido leer. */
  private static BufferedImage emblema;
  private static boolean emblemaLeido;

  private Dibujo() {}

  static void suavizar(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  // ------------------------------------------------------------------ letras

  static Font letra(float tamano) { return BASE.deriveFont(tamano); }

  static Font seminegrita(float tamano) {
    return BASE.deriveFont(tamano).deriveFont(Collections.singletonMap(TextAttribute.WEIGHT, TextAttribute.WEIGHT_SEMIBOLD));
  }

  static Font negrita(float tamano) { return BASE.deriveFont(Font.BOLD, tamano); }

  // ------------------------------------------------------------------ formas

  /** Un rectángulo con las esquinas redondeadas con radio {@code radio}. */
  static RoundRectangle2D redondo(double x, double y, double ancho, double alto, double radio) {
    return new RoundRectangle2D.Double(x, y, ancho, alto, radio * 2, radio * 2);
  }

  /** Un resplandor redondo: el color en el centro, con su alfa por {@code fuerza}, y nada en el borde. */
  static void resplandor(Graphics2D g, double cx, double cy, double radio, Color color, double fuerza) {
    Color centro = conAlfa(color, color.getAlpha() / 255.0 * fuerza);
    g.setPaint(new RadialGradientPaint(new Point2D.Double(cx, cy), (float) radio, new float[]{0, 1},
        new Color[]{centro, conAlfa(color, 0)}));
    g.fill(new Ellipse2D.Double(cx - radio, cy - radio, radio * 2, radio * 2));
  }

  static AlphaComposite opacidad(double alfa) {
    return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, alfa)));
  }

  static Color conAlfa(Color c, double alfa) {
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(Math.max(0, Math.min(1, alfa)) * 255));
  }

  /** El icono de 34×34 de un launcher. No hay dibujos: una baldosa con su inicial. */
  static void icono(Graphics2D g, String nombre, int x, int y) {
    Graphics2D d = (Graphics2D) g.create();
    RoundRectangle2D baldosa = redondo(x, y, 34, 34, 9);
    d.setColor(nombre.equals("otra") ? TARJETA : conAlfa(ORO, 0.16));
    d.fill(baldosa);
    d.setColor(BORDE);
    d.draw(baldosa);
    String inicial = nombre.equals("otra") ? "+" : nombre.substring(0, 1).toUpperCase(Locale.ROOT);
    d.setFont(negrita(15f));
    d.setColor(ORO);
    FontMetrics m = d.getFontMetrics();
    d.drawString(inicial, x + (34 - m.stringWidth(inicial)) / 2f, y + (34 + m.getAscent() - m.getDescent()) / 2f);
    d.dispose();
  }

  // ------------------------------------------------------------------ textos

  /** El texto tal cual si cabe en {@code maximo} px; si no, su principio y su final con "…" en medio. */
  static String cortarPorElMedio(String texto, FontMetrics m, int maximo) {
    if (m.stringWidth(texto) <= maximo) return texto;
    for (int n = texto.length() - 1; n > 0; n--) {
      String corto = texto.substring(0, (n + 1) / 2) + "\u2026" + texto.substring(texto.length() - n / 2);
      if (m.stringWidth(corto) <= maximo) return corto;
    }
    return "\u2026";
  }

  /** Las líneas del texto: parte en cada '\n' y, dentro, por palabras a {@code ancho} px. */
  static List<String> partir(String texto, FontMetrics m, int ancho) {
    List<String> lineas = new ArrayList<>();
    for (String parrafo : texto.split("\n", -1)) {
      String linea = "";
      for (String palabra : parrafo.split(" ")) {
        String mas = linea.isEmpty() ? palabra : linea + " " + palabra;
        if (!linea.isEmpty() && m.stringWidth(mas) > ancho) {
          lineas.add(linea);
          linea = palabra;
        } else {
          linea = mas;
        }
      }
      lineas.add(linea);
    }
    return lineas;
  }

  /** El texto en tramos: los impares son los que iban entre asteriscos, para resaltar. */
  static String[] marcado(String texto) { return texto.split("\\*", -1); }

  /**
   * Pinta los tramos desde arriba en {@code y}, partidos por palabras a {@code ancho} px, los
   * resaltados con su letra y su color. Devuelve la y de debajo de la última línea.
   */
  static int parrafo(Graphics2D g, String[] tramos, Font letra, Font resalte, Color color,
                     Color colorResalte, int x, int y, int ancho, int interlinea) {
    int xx = x, base = y + g.getFontMetrics(letra).getAscent(), lineas = 1;
    boolean espacio = false;
    for (int k = 0; k < tramos.length; k++) {
      Font f = k % 2 == 1 ? resalte : letra;
      FontMetrics m = g.getFontMetrics(f);
      g.setFont(f);
      g.setColor(k % 2 == 1 ? colorResalte : color);
      String[] palabras = tramos[k].split(" ", -1);
      for (int p = 0; p < palabras.length; p++) {
        if (p > 0) espacio = true;
        if (palabras[p].isEmpty()) continue;
        int hueco = espacio && xx > x ? m.charWidth(' ') : 0, largo = m.stringWidth(palabras[p]);
        if (xx > x && xx + hueco + largo > x + ancho) {
          xx = x;
          hueco = 0;
          base += interlinea;
          lineas++;
        }
        g.drawString(palabras[p], xx + hueco, base);
        xx += hueco + largo;
        espacio = false;
      }
    }
    return y + lineas * interlinea;
  }

  static int parrafo(Graphics2D g, String texto, Font letra, Color color, int x, int y, int ancho,
                     int interlinea) {
    return parrafo(g, new String[]{texto}, letra, letra, color, color, x, y, ancho, interlinea);
  }

  // ------------------------------------------------------------------ el sello

  /** El sello de Welrovex centrado en (cx, cy), girado {@code giro} radianes, sobre un resplandor que respira. */
  static void sello(Graphics2D g, double cx, double cy, double diametro, double giro, double entrada) {
    resplandor(g, cx, cy, diametro * 0.8, ORO, 0.16 + 0.14 * entrada);
    if (!emblemaLeido) {
      emblemaLeido = true;
      try {
        emblema = ImageIO.read(Dibujo.class.getResource("/welrovex/emblema.png"));
      } catch (Exception ignorado) { /* sin sello, sólo el resplandor */ }
    }
    if (emblema == null) return;
    AffineTransform t = AffineTransform.getTranslateInstance(cx, cy);
    t.rotate(giro);
    t.scale(diametro / emblema.getWidth(), diametro / emblema.getHeight());
    t.translate(-emblema.getWidth() / 2.0, -emblema.getHeight() / 2.0);
    Graphics2D d = (Graphics2D) g.create();
    d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    d.drawImage(emblema, t, null);
    d.dispose();
  }

  /** El nombre en dorado, centrado en cx sobre la línea base y, con las letras separadas. */
  static void nombre(Graphics2D g, String texto, double cx, double y, float tamano, double espaciado) {
    g.setFont(negrita(tamano));
    g.setColor(ORO);
    FontMetrics m = g.getFontMetrics();
    double x = cx - (m.stringWidth(texto) + espaciado * (texto.length() - 1)) / 2;
    for (char c : texto.toCharArray()) {
      g.drawString(String.valueOf(c), (float) x, (float) y);
      x += m.charWidth(c) + espaciado;
    }
  }
}
