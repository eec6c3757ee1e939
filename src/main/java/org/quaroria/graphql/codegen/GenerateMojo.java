/*
 * A Maven goal that runs GraphQL code generation in the generate-sources phase and then registers
 * the output directory as a compile source root. Errors from invalid configuration or schema
 * become build failures, while I/O errors become execution errors.
 */
package org.quaroria.graphql.codegen;

import graphql.GraphQLException;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import tools.jackson.core.JacksonException;

@Mojo(name = "generate", defaultPhase = LifecyclePhase.GENERATE_SOURCES, threadSafe = true)
public class GenerateMojo extends AbstractMojo {

  @Parameter(property = "graphql-codegen.configFile", required = true)
  private File configFile;

  @Parameter(
    property = "graphql-codegen.outputDirectory",
    defaultValue = "${project.build.directory}/generated-sources/graphql",
    required = true
  )
  private File outputDirectory;

  @Parameter(property = "graphql-codegen.skip", defaultValue = "false")
  private boolean skip;

  @Parameter(defaultValue = "${project}", readonly = true, required = true)
  private MavenProject project;

  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {
    if (skip) {
      getLog().info("Skipping GraphQL code generation");
      return;
    }

    // This check runs before generation, so a missing path or a directory fails with a clear
    // message instead of an I/O error.
    if (!configFile.isFile()) {
      throw new MojoFailureException("Config file not found: " + configFile);
    }

    try {
      GraphQLCodegen.generate(configFile.toPath(), outputDirectory.toPath());
    } catch (IllegalArgumentException | GraphQLException | JacksonException e) {
      throw new MojoFailureException(e.getMessage(), e);
    } catch (IOException e) {
      throw new MojoExecutionException("GraphQL code generation failed: " + e.getMessage(), e);
    }

    // The directory is registered only after generation succeeds; when skip is set, it is not
    // registered at all.
    project.addCompileSourceRoot(outputDirectory.getAbsolutePath());
  }
}
