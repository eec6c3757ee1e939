/*
 * Builds one public outer class from the shared CodegenContext and nests a public interface in it
 * for each object type in the schema. Each field of that type becomes an abstract method returning
 * graphql-java's DataFetcher, parameterized with the Java type chosen for the field's base type
 * and wrapped in lists as the GraphQL type requires.
 */
package org.quaroria.graphql.codegen;

import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.JavaFile;
import com.palantir.javapoet.MethodSpec;
import com.palantir.javapoet.ParameterizedTypeName;
import com.palantir.javapoet.TypeName;
import com.palantir.javapoet.TypeSpec;

import graphql.language.FieldDefinition;
import graphql.language.ObjectTypeDefinition;
import graphql.language.TypeDefinition;

import javax.lang.model.element.Modifier;

/// Generates a nested `DataFetcher` interface for each object type.
final class DataFetchersGenerator {

  private static final ClassName DATA_FETCHER = ClassName.get("graphql.schema", "DataFetcher");

  private final CodegenContext context;

  DataFetchersGenerator(CodegenContext context) {
    this.context = context;
  }

  JavaFile generate() {
    TypeSpec.Builder outer = TypeSpec.classBuilder(context.outerClass()).addModifiers(
      Modifier.PUBLIC
    );
    for (TypeDefinition<?> type : context.types()) {
      // Only object type definitions get an interface; every other kind of definition is skipped.
      if (type instanceof ObjectTypeDefinition objectType) {
        outer.addType(fetcherInterface(objectType));
      }
    }
    return context.toJavaFile(outer.build());
  }

  private TypeSpec fetcherInterface(ObjectTypeDefinition type) {
    TypeSpec.Builder resolver = TypeSpec.interfaceBuilder(context.javaTypeName(type.getName()))
      .addModifiers(Modifier.PUBLIC);
    CodegenContext.addJavadoc(resolver, type.getDescription());

    for (FieldDefinition field : type.getFieldDefinitions()) {
      resolver.addMethod(
        MethodSpec.methodBuilder(CodegenContext.javaMemberName(field.getName()))
          .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
          .returns(ParameterizedTypeName.get(DATA_FETCHER, fieldType(field)))
          .build()
      );
    }

    return resolver.build();
  }

  private TypeName fieldType(FieldDefinition field) {
    String name = CodegenContext.baseTypeName(field.getType());
    // Scalars take precedence over mappers, and a name that is neither a scalar nor a mapper key
    // falls back to the context's default type.
    TypeName base;
    if (context.isScalar(name)) {
      base = context.scalarType(name);
    } else if (context.output().mappers().containsKey(name)) {
      base = context.parseType(mapperType(context.output().mappers().get(name)));
    } else {
      base = context.defaultType();
    }
    return context.wrapWithLists(base, field.getType());
  }

  /**
   * A mapper such as org.quaroria.model.User#User is split at the first '#': the part after it is
   * the type expression, and the part before it is the class to import. Without '#', the whole
   * string is the type and mapperImport returns null.
   */
  static String mapperType(String mapper) {
    int separator = mapper.indexOf('#');
    return separator < 0 ? mapper : mapper.substring(separator + 1);
  }

  static String mapperImport(String mapper) {
    int separator = mapper.indexOf('#');
    return separator < 0 ? null : mapper.substring(0, separator);
  }
}
