/*
 * Tests JavaTypeParser, which turns a Java type string into a JavaPoet type. The parser is built
 * with one import, Route to com.example.travel.Route. It must resolve imported, fully qualified,
 * nested and java.lang names, and reject malformed or unknown types with exact messages.
 */
package org.quaroria.graphql.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.palantir.javapoet.ClassName;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JavaTypeParserTest {

  private final JavaTypeParser parser = new JavaTypeParser(
    Map.of("Route", ClassName.get("com.example.travel", "Route"))
  );

  @Test
  void resolvesImportsPackagesNestedClassesAndJavaLang() {
    // Route.Stop resolves through the import with Stop nested inside it, String resolves to
    // java.lang, and surrounding whitespace is ignored.
    assertEquals(
      "java.util.Map<com.example.travel.Route.Stop, java.util.List<java.lang.String>>",
      parser.parse(" java.util.Map< Route.Stop , java.util.List<String> > ").toString()
    );
    // Segments after the class Map become nested classes, so Entry lives in Map rather than in a
    // package java.util.Map.
    assertEquals(
      ClassName.get("java.util", "Map", "Entry"),
      parser.resolveName("java.util.Map.Entry")
    );
  }

  @Test
  void rejectsInvalidOrUnresolvableTypes() {
    // List is neither imported nor in java.lang, so it cannot be resolved.
    Map<String, String> cases = Map.of(
      "int[]", "Invalid Java type expression: int[]",
      "List<String>", "Cannot resolve Java type: List",
      "java.util.List<String>>", "Unexpected trailing input in type: java.util.List<String>>",
      "java.util.List<String", "Unexpected end of type expression: java.util.List<String",
      "java.util.Map<String String>", "Expected '>' in type: java.util.Map<String String>"
    );
    // Messages are compared for exact equality, not by substring.
    cases.forEach((type, message) ->
      assertEquals(message, assertThrows(IllegalArgumentException.class, () -> parser.parse(type)).getMessage())
    );
  }
}
