import java.io.File;
import java.nio.file.Files;

import com.gg.txt2xml.Txt2XML;

/**
 * Loads the formatter named by the first argument, reads the text file named by the second
 * and prints its XML.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		File formatter = new File(args[0]);
		Txt2XML parser = Txt2XML.loadParser(formatter);
		Txt2XML.formatterDir = formatter.getAbsoluteFile().getParentFile();
		System.out.println(parser.toXML(Files.readString(new File(args[1]).toPath())));
	}
}
