/*
 * Generates one public Java source file whose outer class nests a public enum for each GraphQL
 * enum definition, a static input class for each input object definition, and an Args class for
 * each object field that takes arguments. Every input class is filled from a Map<String, Object>
 * of argument values. Its constructor copies each entry into a private final field and exposes a
 * getter per field. resolve sorts each value's base type into input, enum or scalar, and that kind
 * decides which assignment code assignFromArgs emits into the constructor.
 */
package org.quaroria.graphql.codegen;

import static javax.lang.model.element.Modifier.FINAL;
import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;
import static org.quaroria.graphql.codegen.CodegenContext.addJavadoc;
import static org.quaroria.graphql.codegen.CodegenContext.baseTypeName;
import static org.quaroria.graphql.codegen.CodegenContext.capitalize;
import static org.quaroria.graphql.codegen.CodegenContext.javaMemberName;
import static org.quaroria.graphql.codegen.CodegenContext.listDepth;

import com.palantir.javapoet.ClassName;
import com.palantir.javapoet.CodeBlock;
import com.palantir.javapoet.FieldSpec;
import com.palantir.javapoet.JavaFile;
import com.palantir.javapoet.MethodSpec;
import com.palantir.javapoet.ParameterizedTypeName;
import com.palantir.javapoet.TypeName;
import com.palantir.javapoet.TypeSpec;

import graphql.language.EnumTypeDefinition;
import graphql.language.InputObjectTypeDefinition;
import graphql.language.InputValueDefinition;
import graphql.language.ObjectTypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class TypesGenerator {

  private static final ClassName MAP = ClassName.get(Map.class);
  private static final ClassName LIST = ClassName.get(List.class);
  private static final ClassName COLLECTORS = ClassName.get(Collectors.class);
  private static final TypeName STRING = ClassName.get(String.class);
  private static final TypeName OBJECT = ClassName.get(Object.class);
  /**
   * Map<String, Object> is both the constructor parameter type and the assumed runtime shape of
   * every nested input object value.
   */
  private static final TypeName ARGS_MAP = ParameterizedTypeName.get(MAP, STRING, OBJECT);

  private final CodegenContext ctx;

  TypesGenerator(CodegenContext ctx) {
    this.ctx = ctx;
  }

  JavaFile generate() {
    var outer = TypeSpec.classBuilder(ctx.outerClass()).addModifiers(PUBLIC);
    for (var definition : ctx.types()) {
      switch (definition) {
        case EnumTypeDefinition enumType -> outer.addType(enumType(enumType));
        // Input object classes take the suffix from inputTypeName, the same rule resolve uses, so
        // field types that refer to them name the same nested class.
        case InputObjectTypeDefinition input -> outer.addType(
          inputClass(inputTypeName(input.getName()), input.getInputValueDefinitions())
        );
        case ObjectTypeDefinition object -> {
          for (var field : object.getFieldDefinitions()) {
            // Only fields with arguments get a class; its name joins the Java name of the object
            // type, the capitalized field name and Args, so field posts on User gives User + Posts
            // + Args.
            if (!field.getInputValueDefinitions().isEmpty()) {
              var className =
                ctx.javaTypeName(object.getName()) + capitalize(field.getName()) + "Args";
              outer.addType(inputClass(className, field.getInputValueDefinitions()));
            }
          }
        }
        default -> {
          // other type definitions produce no nested type here
        }
      }
    }
    return ctx.toJavaFile(outer.build());
  }

  private TypeSpec enumType(EnumTypeDefinition enumType) {
    var builder = TypeSpec.enumBuilder(ctx.javaTypeName(enumType.getName())).addModifiers(PUBLIC);
    addJavadoc(builder, enumType.getDescription());
    for (var value : enumType.getEnumValueDefinitions()) {
      builder.addEnumConstant(javaMemberName(value.getName()));
    }
    return builder.build();
  }

  /**
   * Fields, constructor statements and getters are collected in one pass so their order follows
   * the order of the input values.
   */
  private TypeSpec inputClass(String className, List<InputValueDefinition> inputFields) {
    var builder = TypeSpec.classBuilder(className).addModifiers(PUBLIC, STATIC);
    var assignFromArgs = CodeBlock.builder();
    var assignNull = CodeBlock.builder();
    var accessors = new ArrayList<MethodSpec>();

    for (var field : inputFields) {
      var inputType = resolve(field);
      var fieldName = javaMemberName(field.getName());
      builder.addField(FieldSpec.builder(inputType.javaType(), fieldName, PRIVATE, FINAL).build());
      assignFromArgs.add(assignFromArgs(field.getName(), fieldName, inputType));
      // A final field must be assigned on every path, so a parallel block sets each field to null
      // for the branch where the whole map is null.
      assignNull.addStatement("this.$N = null", fieldName);
      accessors.add(
        MethodSpec
          .methodBuilder("get" + capitalize(field.getName()))
          .addModifiers(PUBLIC)
          .returns(inputType.javaType())
          .addStatement("return this.$N", fieldName)
          .build()
      );
    }

    builder.addMethod(
      MethodSpec
        .constructorBuilder()
        .addModifiers(PUBLIC)
        .addParameter(ARGS_MAP, "args")
        .beginControlFlow("if (args != null)")
        .addCode(assignFromArgs.build())
        .nextControlFlow("else")
        .addCode(assignNull.build())
        .endControlFlow()
        .build()
    );
    builder.addMethods(accessors);
    return builder.build();
  }

  private CodeBlock assignFromArgs(String argName, String fieldName, InputType inputType) {
    var block = CodeBlock.builder();
    // Scalars at any list depth are copied with a plain unchecked cast, with no element
    // conversion.
    if (inputType.kind() == Kind.SCALAR) {
      return block
        .addStatement("this.$N = ($T) args.get($S)", fieldName, inputType.javaType(), argName)
        .build();
    }
    // Enums and input objects support only list depth 0 or 1, since the emitted stream code
    // converts a single level of elements.
    if (inputType.listDepth() > 1) {
      throw new IllegalArgumentException(
        "Nested lists of enums or input types are not supported: " + argName
      );
    }
    var elementType = inputType.baseType();
    if (inputType.listDepth() == 1) {
      block.beginControlFlow("if (args.get($S) != null)", argName);
      if (inputType.kind() == Kind.ENUM) {
        // List elements may already be enum constants or strings: nulls and constants pass
        // through, strings go through valueOf, which throws for an unknown name when the generated
        // code runs.
        block.addStatement(
          "this.$N = (($T<$T>) args.get($S)).stream().map(item -> item == null || item instanceof $T ? item : $T.valueOf(($T) item)).map($T.class::cast).collect($T.toList())",
          fieldName,
          LIST,
          OBJECT,
          argName,
          elementType,
          elementType,
          STRING,
          elementType,
          COLLECTORS
        );
      } else {
        // Each non-null element map becomes an instance of the nested input class through its map
        // constructor, and null elements stay null.
        block.addStatement(
          "this.$N = (($T<$T>) args.get($S)).stream().map(o -> o == null ? null : new $T(o)).collect($T.toList())",
          fieldName,
          LIST,
          ARGS_MAP,
          argName,
          elementType,
          COLLECTORS
        );
      }
      return block.nextControlFlow("else").addStatement("this.$N = null", fieldName).endControlFlow().build();
    }
    // A single enum value is accepted either as a constant or as its name string, and an absent
    // value leaves the field null.
    if (inputType.kind() == Kind.ENUM) {
      return block
        .beginControlFlow("if (args.get($S) instanceof $T)", argName, elementType)
        .addStatement("this.$N = ($T) args.get($S)", fieldName, elementType, argName)
        .nextControlFlow("else if (args.get($S) != null)", argName)
        .addStatement("this.$N = $T.valueOf(($T) args.get($S))", fieldName, elementType, STRING, argName)
        .nextControlFlow("else")
        .addStatement("this.$N = null", fieldName)
        .endControlFlow()
        .build();
    }
    // A missing nested input passes null to the nested constructor, whose else branch sets all of
    // its fields to null, so the field holds an object with null fields, not null itself.
    return block
      .addStatement("this.$N = new $T(($T) args.get($S))", fieldName, elementType, ARGS_MAP, argName)
      .build();
  }

  private InputType resolve(InputValueDefinition field) {
    var baseName = baseTypeName(field.getType());
    TypeName baseType;
    Kind kind;
    // Input objects are checked first, then enums, then known scalars, and any other name falls
    // back to the context's default type, treated as a scalar.
    var definition = ctx.typeDefinition(baseName);
    if (definition instanceof InputObjectTypeDefinition) {
      kind = Kind.INPUT;
      baseType = ctx.outerClass().nestedClass(inputTypeName(baseName));
    } else if (definition instanceof EnumTypeDefinition) {
      kind = Kind.ENUM;
      baseType = ctx.outerClass().nestedClass(ctx.javaTypeName(baseName));
    } else if (ctx.isScalar(baseName)) {
      kind = Kind.SCALAR;
      baseType = ctx.scalarType(baseName);
    } else {
      kind = Kind.SCALAR;
      baseType = ctx.defaultType();
    }
    // javaType wraps the base type in one List per list level of the field type, while listDepth
    // keeps the count that assignFromArgs checks.
    return new InputType(kind, baseType, ctx.wrapWithLists(baseType, field.getType()), listDepth(field.getType()));
  }

  private String inputTypeName(String graphQLName) {
    var name = ctx.javaTypeName(graphQLName);
    // The suffix is not doubled: a Java name such as ReviewInput is kept, while Review becomes
    // ReviewInput.
    return name.endsWith("Input") ? name : name + "Input";
  }

  private enum Kind {
    SCALAR,
    ENUM,
    INPUT,
  }

  /**
   * baseType is the element type used for conversion; javaType is the declared field and getter
   * type.
   */
  private record InputType(Kind kind, TypeName baseType, TypeName javaType, int listDepth) {}
}
