/*
 * Tests that CodegenConfig.read turns a YAML file into a schema path and a list of output files.
 * Per-output config overrides the top-level config, defaults fill in the rest, and invalid files
 * raise IllegalArgumentException with a message that names the fault. Each test writes its YAML
 * through the read helper into the JUnit temp directory, so relative schema paths resolve against
 * that directory.
 */
package org.quaroria.graphql.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodegenConfigTest {

  @TempDir
  Path dir;

  @Test
  void localConfigWinsOverGlobalAndDefaultsFillTheRest() throws IOException {
    CodegenConfig config = read("""
      schema: ../schemas/api.graphql
      config:
        package: com.example
        typesPrefix: Api
        scalars: {Date: java.time.LocalDate}
      generates:
        Resolvers.java:
          plugins: [java-resolvers]
        gen/Model.java:
          plugins: [java]
          config:
            package: com.example.model
            className: Model
            typesPrefix: null
            listType: List
            scalars: {Url: java.net.URI}
            mappers: {Book: "com.example.Book#Book"}
      """);

    // The expected path contains no "..", so the relative schema path must be resolved against the
    // config file's directory and normalized for Path equality to hold.
    assertEquals(dir.getParent().resolve("schemas/api.graphql"), config.schema());
    // Resolvers.java takes package, prefix and scalars from the top level, its class name from the
    // file name and listType's default "Iterable". In Model.java the local scalars replace the
    // top-level map rather than merging with it, so Date is absent, and typesPrefix null becomes
    // "".
    assertEquals(List.of(
      new CodegenConfig.OutputFile(
        "Resolvers.java", CodegenConfig.Generator.DATA_FETCHERS, "com.example", "Resolvers", "Api",
        "Iterable", Map.of("Date", "java.time.LocalDate"), Map.of()
      ),
      new CodegenConfig.OutputFile(
        "gen/Model.java", CodegenConfig.Generator.TYPES, "com.example.model", "Model", "", "List",
        Map.of("Url", "java.net.URI"), Map.of("Book", "com.example.Book#Book")
      )
    ), config.outputFiles());
  }

  @Test
  void invalidConfigsFail() {
    // Each YAML has exactly one fault; the last fails only because no package is given at either
    // level.
    Map<String, String> cases = Map.of(
      "Missing required config value: schema",
      "generates: {Types.java: {plugins: [java]}}",
      "No output files ('generates')",
      "schema: s.graphql\ngenerates: {}",
      "Unsupported plugin for Types.java: typescript",
      "schema: s.graphql\ngenerates: {Types.java: {plugins: [typescript]}}",
      "More than one code plugin for Types.java",
      "schema: s.graphql\ngenerates: {Types.java: {plugins: [java, java-resolvers]}}",
      "No java or java-resolvers plugin for Types.java",
      "schema: s.graphql\ngenerates: {Types.java: {plugins: []}}",
      "Missing required config value: package",
      "schema: s.graphql\ngenerates: {Types.java: {plugins: [java]}}"
    );
    cases.forEach((message, yaml) -> {
      var error = assertThrows(IllegalArgumentException.class, () -> read(yaml));
      // Only a substring is checked, so messages may carry extra context; the actual message is
      // printed on failure.
      assertTrue(error.getMessage().contains(message), error.getMessage());
    });
  }

  /**
   * The fixed name codegen.yml is safe because each test gets its own temp directory.
   */
  private CodegenConfig read(String yaml) throws IOException {
    Path file = dir.resolve("codegen.yml");
    Files.writeString(file, yaml);
    return CodegenConfig.read(file);
  }
}
