/*
 * Tests GenerateMojo without running Maven: fields are set by reflection and execute is called
 * directly. A successful run writes the source under its package directory and registers the
 * output directory as a compile source root. When skip is set or any step fails, the root is never
 * added. The MavenProject is an instance field, so JUnit's per-method lifecycle gives each test an
 * empty one.
 */
package org.quaroria.graphql.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateMojoTest {

  @TempDir
  Path dir;

  private final MavenProject project = new MavenProject();

  @Test
  void generatesAndAddsTheOutputToCompileRoots() throws Exception {
    Path out = dir.resolve("out");
    Files.writeString(dir.resolve("schema.graphql"), "type Query { hello: String }");
    mojo(config("schema: schema.graphql\nconfig: {package: p}\ngenerates: {Resolvers.java: {plugins: [java-resolvers]}}"), out, false)
      .execute();

    // Package p becomes the subdirectory p under the output directory.
    assertTrue(Files.isRegularFile(out.resolve("p/Resolvers.java")));
    // The root is registered as an absolute path string, so the expectation converts out the same
    // way.
    assertEquals(List.of(out.toAbsolutePath().toString()), project.getCompileSourceRoots());
  }

  @Test
  void skipWritesAndAddsNothing() throws Exception {
    Path out = dir.resolve("out");
    // The config file does not exist, so this passes only if skip is checked before the config is
    // read.
    mojo(dir.resolve("missing.yml"), out, true).execute();

    assertFalse(Files.exists(out));
    assertTrue(project.getCompileSourceRoots().isEmpty());
  }

  @Test
  void missingOrBadConfigFails() throws Exception {
    // The schema is syntactically broken; it only matters for the cases that get as far as parsing
    // it.
    Files.writeString(dir.resolve("schema.graphql"), "type Query {");
    // Cases, in order: a missing file, malformed YAML, a valid config with the broken schema, and
    // a config without a package. Each must surface as MojoFailureException.
    for (Path configFile : List.of(
      dir.resolve("missing.yml"),
      config("schema: [unclosed"),
      config("schema: schema.graphql\nconfig: {package: p}\ngenerates: {Types.java: {plugins: [java]}}"),
      config("schema: schema.graphql\ngenerates: {Types.java: {plugins: [java]}}")
    )) {
      var mojo = mojo(configFile, dir.resolve("out"), false);
      assertThrows(MojoFailureException.class, mojo::execute, configFile.toString());
    }
    // None of the failures added a source root, so the root is registered only after generation
    // succeeds.
    assertTrue(project.getCompileSourceRoots().isEmpty());
  }

  private Path config(String yaml) throws Exception {
    // Unique temp names let several configs share dir, so "schema.graphql" resolves next to each
    // of them.
    Path file = Files.createTempFile(dir, "codegen", ".yml");
    Files.writeString(file, yaml);
    return file;
  }

  private GenerateMojo mojo(Path configFile, Path outputDirectory, boolean skip) throws Exception {
    GenerateMojo mojo = new GenerateMojo();
    set(mojo, "configFile", configFile.toFile());
    set(mojo, "outputDirectory", outputDirectory.toFile());
    set(mojo, "skip", skip);
    set(mojo, "project", project);
    return mojo;
  }

  private static void set(GenerateMojo mojo, String field, Object value) throws Exception {
    // getDeclaredField finds only fields declared on GenerateMojo itself, and setAccessible lets
    // the test write them even if they are private.
    var declared = GenerateMojo.class.getDeclaredField(field);
    declared.setAccessible(true);
    declared.set(mojo, value);
  }
}
