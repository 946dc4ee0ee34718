/*
 * Checks what Json.leer returns and rejects, and where Json.en gives up.
 */
package welrovex.instalador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonTest {

  @Test
  void leeValoresNumerosComoDoubleYEscapes() throws IOException {
    // Whitespace around the root is skipped, and every number comes back as a Double: 12 gives
    // 12.0 and -1.5e2 gives -150.0.
    Object raiz = Json.leer(" {\"a\": {\"n\": 12, \"x\": -1.5e2}, \"l\": [true, false, null, \"t\\u00e9\\n\\\"\"]} ");
    assertEquals(12.0, Json.en(raiz, "a", "n"));
    assertEquals(-150.0, Json.en(raiz, "a", "x"));
    // Arrays.asList is used because List.of rejects the null element.
    assertEquals(Arrays.asList(true, false, null, "t\u00e9\n\""), Json.en(raiz, "l"));
  }

  @Test
  void enDaNullCuandoFaltaUnPasoONoEsUnObjeto() throws IOException {
    Object raiz = Json.leer("{\"a\": {\"b\": 1}, \"l\": [1]}");
    assertNull(Json.en(raiz, "a", "c"));
    assertNull(Json.en(raiz, "z", "b"));
    assertNull(Json.en(raiz, "a", "b", "c"));
    // en steps only into maps, so a string index on the list gives null.
    assertNull(Json.en(raiz, "l", "0"));
  }

  @Test
  void textoMalFormadoEsIOException() {
    // Each case fails a different check. The empty text, for example, makes charAt throw, and leer
    // reports that as the same IOException.
    for (String mal : List.of("", "{", "{\"a\" 1}", "[1,]", "{\"a\": 1} x", "\"sin cerrar", "tru", "{a: 1}", "\"\\q\"")) {
      IOException e = assertThrows(IOException.class, () -> Json.leer(mal), mal);
      assertTrue(e.getMessage().contains("no es JSON"), mal);
    }
  }
}
