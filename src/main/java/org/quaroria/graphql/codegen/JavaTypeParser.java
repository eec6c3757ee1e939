/*
 * Turns type strings from the configuration, such as mapper targets, into JavaPoet type names.
 * tokenize splits the text into dotted names and the symbols '<', '>' and ','. The inner Parser
 * then reads one type recursively, including nested type arguments, and parse rejects any tokens
 * left over. resolveName tries the mapper imports first, then a lowercase package prefix, then a
 * small set of java.lang names.
 */
package org.quaroria.graphql.codegen;

import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.ParameterizedTypeName;
import com.palantir.javapoet.TypeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Minimal parser for the Java type syntax used in the GraphQL Code Generator configuration.
final class JavaTypeParser {

  /**
   * These bare names resolve without an import or a package; any other bare name that is not
   * imported fails in resolveName.
   */
  private static final Set<String> JAVA_LANG = Set.of(
    "Boolean",
    "Byte",
    "Character",
    "Double",
    "Float",
    "Integer",
    "Iterable",
    "Long",
    "Number",
    "Object",
    "Short",
    "String"
  );
  /**
   * Each match is one dotted identifier or a single '<', '>' or ','; leading whitespace is
   * consumed but not captured. Characters such as '?' or '[' never match, so wildcards and arrays
   * fail in tokenize.
   */
  private static final Pattern TOKEN = Pattern.compile(
    "\\s*([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*|<|>|,)"
  );

  private final Map<String, ClassName> imports;

  JavaTypeParser(Map<String, ClassName> imports) {
    this.imports = Map.copyOf(imports);
  }

  TypeName parse(String value) {
    List<String> tokens = tokenize(value);
    Parser parser = new Parser(value, tokens);
    // An empty or blank value produces no tokens, so type() fails in next() with an
    // end-of-expression error.
    TypeName result = parser.type();
    if (parser.pos != tokens.size()) {
      throw new IllegalArgumentException("Unexpected trailing input in type: " + value);
    }
    return result;
  }

  ClassName resolveName(String name) {
    String[] segments = name.split("\\.");
    // The first segment is checked against the imports first, so an imported User also resolves
    // User.Role as a nested class.
    ClassName imported = imports.get(segments[0]);
    if (imported != null) {
      return nested(imported, segments, 1);
    }

    // Otherwise, the first segment that starts with an uppercase letter marks the class:
    // java.util.Map.Entry gives package java.util, class Map and nested class Entry. An uppercase
    // first segment skips to the java.lang lookup, and a name with no uppercase segment falls
    // through to that lookup too.
    for (int i = 0; i < segments.length; i++) {
      if (Character.isUpperCase(segments[i].charAt(0))) {
        if (i == 0) {
          break;
        }
        String packageName = String.join(".", Arrays.copyOfRange(segments, 0, i));
        return nested(ClassName.get(packageName, segments[i]), segments, i + 1);
      }
    }

    if (JAVA_LANG.contains(segments[0])) {
      return nested(ClassName.get("java.lang", segments[0]), segments, 1);
    }
    throw new IllegalArgumentException("Cannot resolve Java type: " + name);
  }

  private static ClassName nested(ClassName outer, String[] segments, int start) {
    ClassName result = outer;
    for (int i = start; i < segments.length; i++) {
      result = result.nestedClass(segments[i]);
    }
    return result;
  }

  private static List<String> tokenize(String value) {
    ArrayList<String> result = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(value);
    int offset = 0;
    while (offset < value.length()) {
      // The match must start exactly at offset, because a later match would mean unknown
      // characters were skipped. Trailing whitespace alone ends the loop without an error.
      if (!matcher.find(offset) || matcher.start() != offset) {
        if (!value.substring(offset).isBlank()) {
          throw new IllegalArgumentException("Invalid Java type expression: " + value);
        }
        break;
      }
      result.add(matcher.group(1));
      offset = matcher.end();
    }
    return result;
  }

  /**
   * Parser is an inner class so that type() can call resolveName with the outer imports. parse
   * reads pos after type() returns to detect trailing tokens.
   */
  private final class Parser {

    private final String expression;
    private final List<String> tokens;
    private int pos = 0;

    private Parser(String expression, List<String> tokens) {
      this.expression = expression;
      this.tokens = tokens;
    }

    /**
     * The grammar is name, optionally followed by '<' type { ',' type } '>'. For example,
     * java.util.Map<String, java.util.List<Long>> resolves the raw type java.util.Map, then parses
     * String and, recursively, java.util.List<Long> as its arguments.
     */
    private TypeName type() {
      ClassName raw = resolveName(next());
      if (!"<".equals(peek())) {
        return raw;
      }
      next();
      ArrayList<TypeName> arguments = new ArrayList<>();
      arguments.add(type());
      while (",".equals(peek())) {
        next();
        arguments.add(type());
      }
      expect(">");
      return ParameterizedTypeName.get(raw, arguments.toArray(TypeName[]::new));
    }

    private String peek() {
      return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
      if (pos >= tokens.size()) {
        throw new IllegalArgumentException("Unexpected end of type expression: " + expression);
      }
      return tokens.get(pos++);
    }

    private void expect(String token) {
      if (!token.equals(next())) {
        throw new IllegalArgumentException(
          "Expected '" + token + "' in type: " + expression
        );
      }
    }
  }
}
