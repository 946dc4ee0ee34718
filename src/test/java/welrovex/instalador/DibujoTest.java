/*
 * Checks Dibujo's line splitting and middle cutting with real font metrics. It asserts widths and
 * kept ends rather than exact breaks, because those depend on the installed font.
 */
package welrovex.instalador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class DibujoTest {

  /**
   * Metrics taken from an offscreen image need no window.
   */
  private final FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
      .getFontMetrics(Dibujo.letra(13.5f));

  @Test
  void partirCortaEnCadaSaltoYAlAncho() {
    // Two newlines in a row leave one empty line.
    assertEquals(List.of("uno dos", "", "tres"), Dibujo.partir("uno dos\n\ntres", m, 1000));
    String largo = "palabra ".repeat(20).trim();
    List<String> lineas = Dibujo.partir(largo, m, 200);
    assertTrue(lineas.size() > 1);
    for (String l : lineas) assertTrue(m.stringWidth(l) <= 200, l);
    // Rejoining the lines with single spaces rebuilds the input, so no word was lost or cut.
    assertEquals(largo, String.join(" ", lineas));
  }

  @Test
  void cortarPorElMedioGuardaLosDosExtremos() {
    assertEquals("/casa/corta", Dibujo.cortarPorElMedio("/casa/corta", m, 400));
    String ruta = "/home/jugador/.local/share/PrismLauncher/instances/welrovex";
    String corta = Dibujo.cortarPorElMedio(ruta, m, 150);
    assertTrue(m.stringWidth(corta) <= 150, corta);
    assertTrue(corta.startsWith("/ho") && corta.endsWith("ex") && corta.contains("\u2026"), corta);
  }
}
