import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build step run on the Java that JacORB's IDL compiler generates (not part of the server):
 * marks each Operations interface with @javax.jws.WebService, since CXF takes them as endpoint
 * interfaces, and gives each IDL struct bean accessors beside its public fields, since the code
 * reads structs both ways; JAXB keeps to the fields and names each struct's type as the struct
 * (its default name, the struct's name decapitalized, is that of an operation's wrapper when the
 * operation is named after the struct). Each sequence field of a struct starts as an empty array,
 * as CORBA reads an empty sequence, since JAXB leaves a field unset when its elements are absent.
 */
public final class IdlPostProcessor {
	/**
	 * Matches only an interface declared at the start of a line whose name ends in Operations;
	 * group 1 is that name.
	 */
	private static final Pattern OPERATIONS = Pattern.compile("(?m)^public interface (\\w+Operations)\\b");
	private static final Pattern STRUCT = Pattern.compile("(?m)^public final class (\\w+)\\s+implements org\\.omg\\.CORBA\\.portable\\.IDLEntity\\s*$");
	/**
	 * Group 1 is the type and group 2 the name of a tab-indented public field. The optional
	 * initializer lets sequence fields match after they have been given an empty array.
	 */
	private static final Pattern FIELD = Pattern.compile("(?m)^\\tpublic ([\\w.\\[\\]]+) (\\w+)( = [^;]*)?;$");
	/**
	 * Matches only a sequence field with no initializer, so a second run leaves it alone.
	 * "\tpublic Foo[][] bars;" gives group 2 "Foo" and group 3 "[]", which becomes "\tpublic
	 * Foo[][] bars = new Foo[0][];".
	 */
	private static final Pattern SEQUENCE_FIELD = Pattern.compile("(?m)^(\\tpublic ([\\w.]+)\\[\\]((?:\\[\\])*) \\w+);$");

	public static void main(String[] args) throws IOException {
		List<Path> files;
		// args[0] is the root of the generated sources, and every .java file below it is looked
		// at.
		try (Stream<Path> walk = Files.walk(Paths.get(args[0]))) {
			files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
		for (Path file : files) {
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			boolean struct = STRUCT.matcher(text).find();
			// Only struct files get empty arrays, and this runs on every pass; fields that are
			// already initialized no longer match.
			String result = struct ? SEQUENCE_FIELD.matcher(text).replaceAll("$1 = new $2[0]$3;") : text;
			// Files done before are left so: the IDL compiler leaves up-to-date files as they are.
			if (!text.contains("@javax.jws.WebService") && !text.contains("@javax.xml.bind.annotation.XmlAccessorType")) {
				// Only the first Operations interface in a file is annotated.
				result = OPERATIONS.matcher(result).replaceFirst("@javax.jws.WebService public interface $1");
				if (struct) {
					result = addAccessors(result);
				}
			}
			// Unchanged files are not rewritten, so their modification time stays as it was.
			if (!result.equals(text)) {
				Files.write(file, result.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static String addAccessors(String text) {
		StringBuilder accessors = new StringBuilder();
		Matcher field = FIELD.matcher(text);
		while (field.find()) {
			String type = field.group(1);
			String name = field.group(2);
			String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			accessors.append("\tpublic ").append(type).append(" get").append(property).append("()\n\t{\n\t\treturn ").append(name).append(";\n\t}\n");
			// A boolean field gets an is-accessor as well as a get-accessor.
			if ("boolean".equals(type)) {
				accessors.append("\tpublic boolean is").append(property).append("()\n\t{\n\t\treturn ").append(name).append(";\n\t}\n");
			}
			accessors.append("\tpublic void set").append(property).append("(").append(type).append(" ").append(name)
					.append(")\n\t{\n\t\tthis.").append(name).append(" = ").append(name).append(";\n\t}\n");
		}
		// The accessors go before the last '}' in the file, which must be the struct's closing
		// brace.
		int end = text.lastIndexOf('}');
		// $0 is the whole class declaration line, so the annotations end up directly above it.
		String annotated = STRUCT.matcher(text.substring(0, end)).replaceFirst(
				"@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)\n"
				+ "@javax.xml.bind.annotation.XmlType(name = \"$1\")\n$0");
		return annotated + accessors + text.substring(end);
	}
}
