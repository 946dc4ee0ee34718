package welrovex.instalador;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lee el manifiesto: objetos a Map (con las claves en orden), listas a List, números a Double. */
final class Json {

  private final String texto;
  private int i;

  private Json(String texto) { this.texto = texto; }

  /** El valor que guarda el texto, o IOException si no es JSON. */
  static Object leer(String texto) throws IOException {
    Json j = new Json(texto);
    try {
      Object valor = j.valor();
      j.blancos();
      if (j.i != texto.length()) throw j.mal();
      return valor;
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      throw j.mal();
    }
  }

  /** Baja por los objetos anidados clave a clave; null si falta un paso o no es un objeto. */
  static Object en(Object raiz, String... claves) {
    Object o = raiz;
    for (String clave : claves) {
      if (!(o instanceof Map)) return null;
      o = ((Map<?, ?>) o).get(clave);
    }
    return o;
  }

  private IOException mal() {
    return new IOException("el manifiesto no es JSON v\u00e1lido (car\u00e1cter " + i + ")");
  }

  private void blancos() {
    while (i < texto.length() && Character.isWhitespace(texto.charAt(i))) i++;
  }

  private boolean toca(char c) {
    blancos();
    if (texto.charAt(i) != c) return false;
    i++;
    return true;
  }

  private Object valor() throws IOException {
    blancos();
    char c = texto.charAt(i);
    if (c == '{') {
      i++;
      Map<String, Object> objeto = new LinkedHashMap<>();
      if (toca('}')) return objeto;
      do {
        blancos();
        if (texto.charAt(i) != '"') throw mal();
        String clave = cadena();
        if (!toca(':')) throw mal();
        objeto.put(clave, valor());
      } while (toca(','));
      if (!toca('}')) throw mal();
      return objeto;
    }
    if (c == '[') {
      i++;
      List<Object> lista = new ArrayList<>();
      if (toca(']')) return lista;
      do lista.add(valor()); while (toca(','));
      if (!toca(']')) throw mal();
      return lista;
    }
    if (c == '"') return cadena();
    if (texto.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
    if (texto.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
    if (texto.startsWith("null", i)) { i += 4; return null; }
    int desde = i;
    while (i < texto.length() && "+-0123456789.eE".indexOf(texto.charAt(i)) >= 0) i++;
    if (desde == i) throw mal();
    return Double.valueOf(texto.substring(desde, i));
  }

  /** Una cadena entre comillas, con sus escapes; i apunta a la comilla de apertura. */
  private String cadena() throws IOException {
    StringBuilder s = new StringBuilder();
    i++;
    for (char c; (c = texto.charAt(i++)) != '"'; ) {
      if (c != '\\') { s.append(c); continue; }
      char e = texto.charAt(i++);
      switch (e) {
        case '"', '\\', '/' -> s.append(e);
        case 'b' -> s.append('\b');
        case 'f' -> s.append('\f');
        case 'n' -> s.append('\n');
        case 'r' -> s.append('\r');
        case 't' -> s.append('\t');
        case 'u' -> { s.append((char) Integer.parseInt(texto.substring(i, i + 4), 16)); i += 4; }
        default -> throw mal();
      }
    }
    return s.toString();
  }
}
