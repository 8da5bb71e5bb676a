/*
 * Unit tests for Txt2XML that build parser trees from formatter XML text, formatter files or the
 * constructors, run toXML on sample text and compare the result after xml strips the header and
 * indentation. Formatter files are written to a temporary folder that each test gets fresh. The
 * static formatterDir is set only around the relative useFile case and reset afterwards. Other
 * tests check the messages of rejected formatters, that an external entity's file content stays
 * out of the output, and how a regular expression is applied again to the remaining text.
 */
package com.gg.txt2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Txt2XMLTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Template for a pair parser: the first %s is the group it reads from its parent and the
	 * second %s is an extra child; for "ann=31", group 1 gives the name "ann".
	 */
	private static final String PAIR = "<txtParser group=\"%s\"><name>pair</name><regEx>(\\w+)=(\\d+)</regEx><parsers>"
		+ "<txtParser group=\"1\"><name>name</name></txtParser>%s</parsers></txtParser>";

	/** The XML that toXML returns, without the declaration, the comment and the indentation. */
	private static String xml(Txt2XML parser, String text) throws Exception
	{
		String xml = parser.toXML(text).replaceAll(">\\s+<", "><");
		// Cuts everything up to and including the first "-->", so it relies on that comment coming
		// before the root element.
		return xml.substring(xml.indexOf("-->") + 3).trim();
	}

	/**
	 * Catches failures from loading and from converting alike, so a test can compare the message
	 * whichever step throws it.
	 */
	private static String error(String formatter)
	{
		try
		{
			Txt2XML.loadParser(formatter).toXML("text");
			return "no error";
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
	}

	private File write(String name, String content) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	public void formatterTextTurnsEveryMatchIntoXml() throws Exception
	{
		Txt2XML parser = Txt2XML.loadParser("<txtParser><name>people</name><regEx>(\\w+=\\d+)</regEx><parsers>"
			+ String.format(PAIR, "1", "<txtParser group=\"2\"><name>age</name></txtParser>") + "</parsers></txtParser>");
		assertEquals("<people><pair><name>ann</name><age>31</age></pair><pair><name>bob</name><age>42</age></pair></people>",
			xml(parser, "ann=31;bob=42"));
		assertEquals("<word/>", xml(Txt2XML.loadParser("<txtParser><name>word</name><regEx>\\w+</regEx></txtParser>"), "hello"));
	}

	@Test
	public void useFileLoadsFromFormatterDirOrAsGivenAndKeepsTheReferencingGroup() throws Exception
	{
		File age = write("age.xml", "<txtParser group=\"1\"><name>age</name></txtParser>");
		// The referenced age.xml declares group 1, but the expected age 31 is group 2 of "ann=31",
		// so the referencing element's group wins.
		File relative = write("relative.xml", String.format(PAIR, "0", "<txtParser useFile=\"age.xml\" group=\"2\"/>"));
		File absolute = write("absolute.xml", String.format(PAIR, "0", "<txtParser useFile=\"" + age.getAbsolutePath() + "\" group=\"2\"/>"));
		try
		{
			Txt2XML.formatterDir = folder.getRoot();
			assertEquals("<pair><name>ann</name><age>31</age></pair>", xml(Txt2XML.loadParser(relative), "ann=31"));
		}
		finally
		{
			// Reset because formatterDir is static and would carry over into later tests; the
			// absolute case below then runs with it null.
			Txt2XML.formatterDir = null;
		}
		assertEquals("<pair><name>bob</name><age>42</age></pair>", xml(Txt2XML.loadParser(absolute), "bob=42"));
	}

	@Test
	public void parserTreeBuiltWithTheConstructors() throws Exception
	{
		Txt2XML digits = new Txt2XML("digits", "(\\d)", new Txt2XML[] { new Txt2XML("digit") });
		assertEquals("<digits><digit>1</digit><digit>2</digit><digit>3</digit></digits>", xml(digits, "123"));
	}

	@Test
	public void checkedErrorsAndExternalEntities() throws Exception
	{
		assertEquals("The value of the tag name cannot be void", error("<txtParser><name></name></txtParser>"));
		assertEquals("Please delete parsers tag where regular expression is void",
			error("<txtParser><name>a</name><parsers><txtParser><name>b</name></txtParser></parsers></txtParser>"));
		assertEquals("Please verify the loaded formatter (remember not to use namespaces!)",
			error("<txtParser xmlns=\"urn:a\"><name>a</name></txtParser>"));
		File secret = write("secret.txt", "s3cret");
		Txt2XML parser = Txt2XML.loadParser("<!DOCTYPE txtParser [<!ENTITY x SYSTEM \"" + secret.toURI()
			+ "\">]><txtParser><name>n&x;</name></txtParser>");
		assertFalse(parser.toXML("text").contains("s3cret"));
	}

	@Test(timeout = 10000)
	public void regExIsMatchedAgainOnTheUnreadRestAndStopsAtAnEmptyMatch() throws Exception
	{
		// Because of "^", "b2" is found only because matching restarts at the start of the unread
		// rest after "a1".
		Txt2XML letters = new Txt2XML("letters", "^([a-z])(\\d)", new Txt2XML[] { new Txt2XML("pair") });
		assertEquals("<letters><pair>a1</pair><pair>b2</pair></letters>", xml(letters, "a1b2"));
		// \d* matches empty at the start of "abc", giving one empty digit and then stopping; the
		// timeout catches an endless loop.
		Txt2XML digits = new Txt2XML("digits", "\\d*", new Txt2XML[] { new Txt2XML("digit") });
		assertEquals("<digits><digit/></digits>", xml(digits, "abc"));
	}
}
