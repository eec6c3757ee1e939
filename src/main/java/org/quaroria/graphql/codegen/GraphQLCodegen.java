/*
 * Drives generation. It reads the configuration, parses the schema once with graphql-java's
 * SchemaParser, rejects schemas that contain type extensions, then generates and writes one Java
 * file per configured output. Each output gets its own CodegenContext and a JavaTypeParser seeded
 * with the imports declared by that output's mappers. A file whose content would not change is
 * left untouched.
 */
package org.quaroria.graphql.codegen;

import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.JavaFile;

import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/// Generates Java sources from a GraphQL schema as described by a codegen configuration file.
final class GraphQLCodegen {

  private GraphQLCodegen() {}

  static void generate(Path configFile, Path outputDirectory) throws IOException {
    CodegenConfig config = CodegenConfig.read(configFile);
    TypeDefinitionRegistry schema = new SchemaParser().parse(config.schema().toFile());
    assertNoTypeExtensions(schema, config.schema());

    for (CodegenConfig.OutputFile output : config.outputFiles()) {
      write(generate(schema, output), outputDirectory);
    }
  }

  static JavaFile generate(TypeDefinitionRegistry schema, CodegenConfig.OutputFile output) {
    // Only the last path segment is compared: for java-resolvers with no className,
    // src/gen/Resolvers.java passes and src/gen/Fetchers.java is rejected.
    String expectedFileName = output.className() + ".java";
    if (!Path.of(output.fileName()).getFileName().toString().equals(expectedFileName)) {
      throw new IllegalArgumentException(
        "Output file " + output.fileName() + " must be named " + expectedFileName
      );
    }

    CodegenContext context = new CodegenContext(
      schema,
      output,
      new JavaTypeParser(mapperImports(output))
    );

    return switch (output.generator()) {
      case TYPES -> new TypesGenerator(context).generate();
      case DATA_FETCHERS -> new DataFetchersGenerator(context).generate();
    };
  }

  private static Map<String, ClassName> mapperImports(CodegenConfig.OutputFile output) {
    HashMap<String, ClassName> result = new HashMap<>();
    // Imports are keyed by simple name so the type parser can resolve a bare User. Two mappers
    // importing the same class are allowed, but two different classes sharing a simple name are
    // rejected.
    for (String mapper : output.mappers().values()) {
      String importedType = DataFetchersGenerator.mapperImport(mapper);
      if (importedType == null) {
        continue;
      }
      ClassName type = ClassName.bestGuess(importedType);
      ClassName previous = result.putIfAbsent(type.simpleName(), type);
      if (previous != null && !previous.equals(type)) {
        throw new IllegalArgumentException(
          "Mappers import two types named " +
          type.simpleName() +
          ": " +
          previous +
          ", " +
          type
        );
      }
    }
    return result;
  }

  private static void assertNoTypeExtensions(TypeDefinitionRegistry registry, Path schema) {
    // Extensions such as extend type Query are rejected outright rather than merged into the base
    // types.
    if (
      registry.objectTypeExtensions().isEmpty() &&
      registry.interfaceTypeExtensions().isEmpty() &&
      registry.unionTypeExtensions().isEmpty() &&
      registry.enumTypeExtensions().isEmpty() &&
      registry.inputObjectTypeExtensions().isEmpty()
    ) {
      return;
    }
    throw new IllegalArgumentException("Type extensions are not supported: " + schema);
  }

  private static void write(JavaFile javaFile, Path outputDirectory) throws IOException {
    // The path follows the package: package org.x.api with type Types is written to
    // outputDirectory/org/x/api/Types.java.
    Path path = outputDirectory
      .resolve(javaFile.packageName().replace('.', '/'))
      .resolve(javaFile.typeSpec().name() + ".java");
    String content = javaFile.toString();
    // When the content is identical, the write is skipped, so the file keeps its modification
    // time.
    if (Files.exists(path) && Files.readString(path, StandardCharsets.UTF_8).equals(content)) {
      return;
    }
    Files.createDirectories(path.getParent());
    Files.writeString(path, content, StandardCharsets.UTF_8);
  }
}
