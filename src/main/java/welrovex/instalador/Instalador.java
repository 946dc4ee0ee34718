package welrovex.instalador;

import javax.swing.SwingUtilities;

/** El arranque: lee los argumentos y abre la ventana. */
public final class Instalador {

  /** La versión de este instalador. */
  static final String VERSION = "1.0.0";

  /** El manifiesto oficial. Su dirección real no se conoce: aquí va un dominio de ejemplo reservado. */
  static final String MANIFIESTO = "https://welrovex.example/manifiesto.json";

  /** Lo que se pide desde la línea de órdenes. */
  static final class Ajustes {
    /** De dónde se baja el manifiesto; el instalador oficial lo recibe como -manifiesto. */
    final String manifiesto;
    /** La versión de Welrovex fijada con -fija, o null si no hay ninguna. */
    final String fija;

    Ajustes(String manifiesto, String fija) {
      this.manifiesto = manifiesto;
      this.fija = fija;
    }

    /** La versión fijada si la hay; si no, la de este instalador. */
    String version() { return fija != null ? fija : VERSION; }
  }

  private Instalador() {}

  public static void main(String[] args) {
    String manifiesto = MANIFIESTO, fija = null;
    // Los mismos guiones que Luz usa con el instalador oficial: -manifiesto URL y -fija VERSIÓN.
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("-manifiesto")) manifiesto = args[++i];
      else if (args[i].equals("-fija")) fija = args[++i];
    }
    Ajustes ajustes = new Ajustes(manifiesto, fija);
    SwingUtilities.invokeLater(() -> Ventana.abrir(ajustes));
  }
}
