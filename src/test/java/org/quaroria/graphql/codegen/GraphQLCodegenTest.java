/*
 * End-to-end tests of GraphQLCodegen.generate. Each test writes schema.graphql and a codegen.yml
 * with package com.example, generates into out and inspects the result. The java plugin output is
 * compiled with the system compiler and loaded with a URLClassLoader. This checks that argument
 * classes build themselves from a raw arguments map, converting enum names, nested input maps and
 * lists. Other tests read the generated source text to check resolver signatures, prefix naming,
 * skipped rewrites of unchanged files and error messages.
 */
package org.quaroria.graphql.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphQLCodegenTest {

  /**
   * The schema covers a description, a nested list, an object reference, a custom scalar, an enum,
   * a field named after a Java keyword, nested inputs, and list arguments of enums and inputs.
   */
  private static final String SCHEMA = """
    \"""A book.\"""
    type Book { id: ID! title: String tags: [[String!]] author: Author published: Date genre: Genre default: String }
    type Author { name: String }
    type Query {
      books(first: Int, genre: Genre, genres: [Genre], filter: BookFilter, filters: [BookFilter]): [Book!]!
    }
    enum Genre { FICTION HISTORY }
    scalar Date
    input BookFilter { title: String author: AuthorFilter }
    input AuthorFilter { name: String }
    """;

  @TempDir
  Path dir;

  @Test
  void typesConstructorsReadTheArgumentsMap() throws Exception {
    generate(SCHEMA, "Types.java: {plugins: [java]}");
    Path source = dir.resolve("out/com/example/Types.java");
    Path classes = Files.createDirectories(dir.resolve("classes"));
    // A return of 0 means compilation succeeded; null streams fall back to the standard ones.
    // getSystemJavaCompiler returns null without a JDK, so this test needs one.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(
      null, null, null, "-d", classes.toString(), source.toString()
    ));

    try (var loader = new URLClassLoader(new URL[] { classes.toUri().toURL() })) {
      Class<?> genre = loader.loadClass("com.example.Types$Genre");
      // Enum constants come in declaration order, so index 0 is FICTION.
      Object fiction = genre.getEnumConstants()[0];
      // An ArrayList is used because List.of rejects null elements.
      var filters = new ArrayList<Object>();
      filters.add(Map.of("title", "y"));
      filters.add(null);
      filters.add(Map.of("title", "z"));
      // genre arrives as a name string, and genres mixes a real enum constant with a string, so
      // the constructor must accept both forms.
      Object args = loader.loadClass("com.example.Types$QueryBooksArgs")
        .getConstructor(Map.class)
        .newInstance(Map.of(
          "first", 3,
          "genre", "HISTORY",
          "genres", List.of(fiction, "HISTORY"),
          "filter", Map.of("title", "x", "author", Map.of("name", "Ann")),
          "filters", filters
        ));

      assertEquals(3, get(args, "getFirst"));
      assertEquals("HISTORY", get(args, "getGenre").toString());
      // Both list elements end up as Genre constants, printed by name.
      assertEquals("[FICTION, HISTORY]", list(get(args, "getGenres")).toString());
      Object filter = get(args, "getFilter");
      assertEquals("x", get(filter, "getTitle"));
      assertEquals("Ann", get(get(filter, "getAuthor"), "getName"));
      List<Object> inputs = list(get(args, "getFilters"));
      // A null element keeps its position instead of being dropped or turned into an empty input.
      assertEquals(3, inputs.size());
      assertEquals("y", get(inputs.get(0), "getTitle"));
      assertNull(inputs.get(1));
      assertEquals("z", get(inputs.get(2), "getTitle"));

      // Absent arguments: a missing input still becomes an instance with null fields.
      Object empty = args.getClass().getConstructor(Map.class).newInstance(Map.of());
      // Absent enum and list arguments stay null rather than becoming defaults or empty lists.
      assertNull(get(empty, "getGenre"));
      assertNull(get(empty, "getGenres"));
      assertNull(get(empty, "getFilters"));
      assertNull(get(get(empty, "getFilter"), "getTitle"));
    }
  }

  @Test
  void resolversHaveADataFetcherPerObjectType() throws IOException {
    // Author uses the "class#name" mapper form, which should produce an import; Book maps to a
    // parameterized type written inline.
    generate(SCHEMA, """
      Resolvers.java:
        plugins: [java-resolvers]
        config:
          listType: List
          scalars: {Date: java.time.LocalDate}
          mappers: {Author: "com.example.model.AuthorModel#AuthorModel", Book: "java.util.Map<String, Object>"}
      """);
    String source = Files.readString(dir.resolve("out/com/example/Resolvers.java"));

    assertTrue(source.contains("import com.example.model.AuthorModel;"), source);
    assertTrue(source.contains("* A book."), source);
    // ID and the enum field become Object, and [[String!]] becomes List<List<String>> through
    // listType List. Author is the imported simple name, Date is mapped to LocalDate, the keyword
    // field "default" becomes _default, and [Book!]! uses the Book mapper.
    for (String method : List.of(
      "DataFetcher<Object> id()",
      "DataFetcher<List<List<String>>> tags()",
      "DataFetcher<AuthorModel> author()",
      "DataFetcher<LocalDate> published()",
      "DataFetcher<Object> genre()",
      "DataFetcher<String> _default()",
      "DataFetcher<List<Map<String, Object>>> books()"
    )) {
      assertTrue(source.contains(method), method);
    }
    assertTrue(source.contains("interface Query"), source);
    // Enums and input types get no data-fetcher interface.
    assertFalse(source.contains("interface Genre") || source.contains("BookFilter"), source);
  }

  @Test
  void typesPrefixNamesTypesButNotGetters() throws IOException {
    generate(SCHEMA, "Types.java: {plugins: [java], config: {typesPrefix: Api}}");
    String source = Files.readString(dir.resolve("out/com/example/Types.java"));

    // Argument classes are named type + field + "Args", and input classes gain an "Input" suffix;
    // the prefix applies to both.
    for (String name : List.of(
      "class ApiQueryBooksArgs", "enum ApiGenre", "class ApiBookFilterInput", "getTitle()", "getFirst()"
    )) {
      assertTrue(source.contains(name), name);
    }
    // The prefix applies to type names only, never to getter names.
    assertFalse(source.contains("getApi"), source);
  }

  @Test
  void unchangedOutputIsNotRewritten() throws IOException {
    generate(SCHEMA, "Types.java: {plugins: [java]}");
    Path types = dir.resolve("out/com/example/Types.java");
    String content = Files.readString(types);
    // Setting the modification time to the epoch makes an unwanted rewrite detectable.
    FileTime old = FileTime.fromMillis(0);
    Files.setLastModifiedTime(types, old);

    generate(SCHEMA, "Types.java: {plugins: [java]}");
    // Identical content must leave the file untouched, so output is compared before writing.
    assertEquals(old, Files.getLastModifiedTime(types));

    // Differing content on disk must be replaced by the generated content.
    Files.writeString(types, "stale");
    generate(SCHEMA, "Types.java: {plugins: [java]}");
    assertEquals(content, Files.readString(types));
  }

  @Test
  void generationErrors() {
    // Cases: the java plugin output must be named Types.java, type extensions are rejected, two
    // mappers whose simple names are both Author conflict, and a list of lists of enums as an
    // argument is rejected with the argument's name.
    Map<String, String[]> cases = Map.of(
      "must be named Types.java",
      new String[] { SCHEMA, "src/Other.java: {plugins: [java]}" },
      "Type extensions are not supported",
      new String[] { SCHEMA + "extend type Book { isbn: String }", "Types.java: {plugins: [java]}" },
      "Mappers import two types named Author",
      new String[] {
        SCHEMA,
        "Resolvers.java: {plugins: [java-resolvers], config: {mappers: {Author: a.Author#Author, Book: b.Author#Author}}}",
      },
      "Nested lists of enums or input types are not supported: deep",
      new String[] { SCHEMA + "type Shelf { books(deep: [[Genre]]): [Book] }", "Types.java: {plugins: [java]}" }
    );
    cases.forEach((message, input) -> {
      var error = assertThrows(IllegalArgumentException.class, () -> generate(input[0], input[1]));
      assertTrue(error.getMessage().contains(message), error.getMessage());
    });
  }

  private void generate(String schema, String generates) throws IOException {
    Files.writeString(dir.resolve("schema.graphql"), schema);
    // indent(2) nests every line of the entry under "generates:" and ends it with a newline, so
    // multi-line entries work too.
    Files.writeString(
      dir.resolve("codegen.yml"),
      "schema: schema.graphql\nconfig: {package: com.example}\ngenerates:\n" + generates.indent(2)
    );
    GraphQLCodegen.generate(dir.resolve("codegen.yml"), dir.resolve("out"));
  }

  private static Object get(Object target, String getter) throws ReflectiveOperationException {
    // Failing with the getter name gives a clear message when a chained lookup hits null, instead
    // of a NullPointerException.
    assertNotNull(target, getter);
    return target.getClass().getMethod(getter).invoke(target);
  }

  private static List<Object> list(Object iterable) {
    // Accepts any Iterable, since generated getters may return one rather than a List, and copies
    // it into a list for size, index and toString checks.
    return StreamSupport.stream(((Iterable<?>) iterable).spliterator(), false)
      .map(Object.class::cast)
      .toList();
  }
}
