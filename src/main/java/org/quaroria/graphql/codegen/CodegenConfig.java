/*
 * Reads a YAML code generator configuration into a schema path and a list of output descriptions.
 * read parses the file with Jackson's YAML mapper, resolves the schema path against the config
 * file's directory, and builds one OutputFile for each entry under generates. Each OutputFile
 * takes its settings from its own config block first, then from the top-level config block, then
 * from fixed defaults. A missing, malformed or unsupported value raises IllegalArgumentException
 * instead of being skipped.
 */
package org.quaroria.graphql.codegen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.dataformat.yaml.YAMLMapper;

/// Reduced view of a GraphQL Code Generator configuration file.
record CodegenConfig(Path schema, List<OutputFile> outputFiles) {
  static CodegenConfig read(Path configFile) throws IOException {
    JsonNode root = new YAMLMapper().readTree(Files.readString(configFile));
    // Resolving against the absolute parent directory means a relative schema path such as
    // schema.graphql works whatever the working directory is.
    Path configDir = configFile.toAbsolutePath().getParent();

    Path schema = configDir.resolve(requiredText(root, "schema")).normalize();
    JsonNode globalConfig = root.path("config");
    ArrayList<OutputFile> outputs = new ArrayList<>();
    // When generates is absent, path() gives a missing node with no properties, so the loop runs
    // zero times and the empty check below reports it.
    for (Map.Entry<String, JsonNode> output : root.path("generates").properties()) {
      outputs.add(OutputFile.of(output.getKey(), output.getValue(), globalConfig));
    }

    if (outputs.isEmpty()) {
      throw new IllegalArgumentException("No output files ('generates') in " + configFile);
    }
    return new CodegenConfig(schema, List.copyOf(outputs));
  }

  private static String requiredText(JsonNode root, String field) {
    JsonNode value = root.get(field);
    // A non-string value, such as a list of schema files, is rejected with the same message as an
    // absent one.
    if (value == null || !value.isString()) {
      throw new IllegalArgumentException("Missing required config value: " + field);
    }
    return value.asString();
  }

  /**
   * Each constant pairs the plugin name expected in an output's plugins list with the class name
   * used when no className is configured.
   */
  enum Generator {
    TYPES("java", "Types"),
    DATA_FETCHERS("java-resolvers", "Resolvers");

    private final String pluginName;
    private final String defaultClassName;

    Generator(String pluginName, String defaultClassName) {
      this.pluginName = pluginName;
      this.defaultClassName = defaultClassName;
    }
  }

  record OutputFile(
    String fileName,
    Generator generator,
    String packageName,
    String className,
    String typesPrefix,
    String listType,
    Map<String, String> scalars,
    Map<String, String> mappers
  ) {
    private static OutputFile of(String fileName, JsonNode output, JsonNode globalConfig) {
      Generator generator = null;
      // An absent plugins list runs zero times and leaves generator null; generatorFor rejects
      // unknown names and a second known plugin while the loop carries the current match forward.
      for (JsonNode plugin : output.path("plugins")) {
        generator = generatorFor(fileName, plugin.asString(), generator);
      }
      if (generator == null) {
        throw new IllegalArgumentException("No java or java-resolvers plugin for " + fileName);
      }

      JsonNode localConfig = output.path("config");
      String packageName = text(localConfig, globalConfig, "package", null);
      if (packageName == null) {
        throw new IllegalArgumentException("Missing required config value: package");
      }

      return new OutputFile(
        fileName,
        generator,
        packageName,
        text(localConfig, globalConfig, "className", generator.defaultClassName),
        text(localConfig, globalConfig, "typesPrefix", ""),
        text(localConfig, globalConfig, "listType", "Iterable"),
        map(localConfig, globalConfig, "scalars"),
        map(localConfig, globalConfig, "mappers")
      );
    }

    private static Generator generatorFor(String fileName, String plugin, Generator current) {
      for (Generator generator : Generator.values()) {
        if (generator.pluginName.equals(plugin)) {
          if (current != null) {
            throw new IllegalArgumentException("More than one code plugin for " + fileName);
          }
          return generator;
        }
      }
      throw new IllegalArgumentException("Unsupported plugin for " + fileName + ": " + plugin);
    }

    private static String text(
      JsonNode localConfig,
      JsonNode globalConfig,
      String field,
      String defaultValue
    ) {
      // has() is used instead of get() so that an explicit null in the local block still overrides
      // the global value and selects the default: local typesPrefix null with global typesPrefix
      // Gql gives the empty prefix.
      JsonNode value = localConfig.has(field) ? localConfig.get(field) : globalConfig.get(field);
      return value == null || value.isNull() ? defaultValue : value.asString();
    }

    private static Map<String, String> map(
      JsonNode localConfig,
      JsonNode globalConfig,
      String field
    ) {
      // A local map replaces the global map as a whole instead of merging with it; if both are
      // absent, the result is an empty map. LinkedHashMap keeps the order of the configuration.
      JsonNode value = localConfig.has(field) ? localConfig.path(field) : globalConfig.path(field);
      LinkedHashMap<String, String> result = new LinkedHashMap<>();
      for (Map.Entry<String, JsonNode> entry : value.properties()) {
        result.put(entry.getKey(), entry.getValue().asString());
      }
      return result;
    }
  }
}
