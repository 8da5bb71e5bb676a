/*
 * Turns plain text into an XML string by running a tree of parsers, each wrapping its input in a
 * named element and, when it has a regular expression, passing chosen capture groups of every
 * match to its child parsers. The trees are read from formatter XML, given as a string or a file,
 * whose txtParser elements hold name, regEx and nested parsers, or a useFile attribute pointing to
 * another formatter that is loaded during parsing. toXML must be called on the top parser first,
 * because it creates the static root whose document builds every element. The finished element is
 * then copied into a new document and serialized with indentation.
 */
package com.gg.txt2xml;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

 /**
Parses text-like documents into xml files.
 */
public class Txt2XML 
{
	/**
	 * Tag name of the element this parser creates; when null, parse does nothing, and an empty
	 * name is rejected.
	 */
	private String name=null;
	/**
	 * When null, the whole input becomes the element's text and child parsers are not allowed.
	 */
	private String regEx=null;
	/**
	 * Entries that carry a fileName are replaced in place by the parser loaded from that file when
	 * the first match is found.
	 */
	private Txt2XML[] parsers=null;
	private String fileName="";
	private Element currentRoot;
	/**
	 * Index of the capture group taken from the parent's match; an absent group attribute
	 * evaluates to NaN, and NaN.intValue() is 0, so the whole match is used.
	 */
	private Double group = 0.0;
	/**
	 * Only used for its owner document, which creates the elements; it is static, so every
	 * instance shares it.
	 */
	private static Element root = null;
	
	/**
	  * Directory against which the files referenced by useFile are resolved; when null they are resolved as given.
	*/
	public static File formatterDir = null;
	
	/**
	 * Appends an element under currentRoot, so currentRoot and root must already be set by toXML
	 * or by the parent parser.
	 */
	public void parse(String textUnderAnalisys) throws Exception
	{
		if(name != null && textUnderAnalisys!=null)
		{
			if( "".equals(name) )
			{
				throw new Exception("The value of the tag name cannot be void");
			}

			Element childElement;			
			childElement = root.getOwnerDocument().createElement(name);			
			currentRoot.appendChild(childElement);
			
			if(regEx == null)
			{
				if(parsers != null)
				{
					throw new Exception("Please delete parsers tag where regular expression is void");
				}
				childElement.appendChild(currentRoot.getOwnerDocument().createTextNode(textUnderAnalisys));
			}
			else
			{
				// each match feeds the sub-parsers, then the text after the match is scanned again
				Matcher m = Pattern.compile(regEx,Pattern.DOTALL).matcher(textUnderAnalisys);
				// Each pass consumes the text up to the end of the match, so for regEx "\d" and
				// text "a1b2" the passes see "a1b2" and then "b2", and the loop stops on "".
				while(m.find() && !"".equals(textUnderAnalisys))
				{
					for(int i=0; parsers != null && i<parsers.length; i++)
					{ 
						if(!"".equals(parsers[i].fileName))
						{
							if(formatterDir != null)
							{
								parsers[i] = loadParser(new File(formatterDir+"/"+parsers[i].fileName),parsers[i].group);							
							}
							else
							{
								parsers[i] = loadParser(new File(parsers[i].fileName),parsers[i].group);							
							}
							
						}
						parsers[i].currentRoot = childElement;
						// The same element receives the output of every sub-parser for every
						// match, so the matches appear as siblings in match order.
						parsers[i].parse(m.group(parsers[i].group.intValue()));
					}
					// A zero-length match at position 0 gives end 0, so the text is cleared;
					// otherwise the same empty match would repeat forever.
					if(m.end()>0)
					{
						textUnderAnalisys = textUnderAnalisys.substring(m.end());
					}
					else
					{
						textUnderAnalisys = "";
					}
					// Matching restarts on the remaining text, so anchors such as ^ now apply to
					// the start of the remainder.
					m = Pattern.compile(regEx,Pattern.DOTALL).matcher(textUnderAnalisys);
				}
			}
		}
	}
    /**
     * Builds an empty document with a TxtParser wrapper element; on a configuration error it
     * prints the trace and returns null.
     */
    private Element createRoot()
    {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element rootElement = null;

		try 
		{
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.newDocument();
		    rootElement = document.createElement("TxtParser");
		    document.appendChild( rootElement );

		} catch ( ParserConfigurationException pce ) 
		{
		    pce.printStackTrace();
		}
		return rootElement;
    }
    public Txt2XML()
    {
    }
    public Txt2XML(String name)
    {
    	this();
    	this.name = name;
    }
    public Txt2XML(String name, String regEx, Txt2XML[] parsers)
    {
    	this(name);
    	this.regEx = regEx;
    	this.parsers = parsers;
    }

    /**
     * Resets the shared root and then parses.
     */
    public String toXML(String textUnderAnalisys) throws Exception
    {
 		currentRoot = createRoot();
 		root = currentRoot;
 		parse(textUnderAnalisys);
 		
 		Transformer transformer = TransformerFactory.newInstance().newTransformer();
 		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
 		StreamResult result = new StreamResult(new StringWriter());
 		
	    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
	    domFactory.setNamespaceAware(true); 
	    DocumentBuilder builder = domFactory.newDocumentBuilder(); 
		Document newDoc = builder.newDocument();
		newDoc.appendChild(newDoc.createComment("Document created with Txt2XML"));
		// The first child of the wrapper is the element that parse created for this parser, so the
		// TxtParser wrapper itself is not output.
		newDoc.appendChild(newDoc.importNode( currentRoot.getFirstChild(), true ) );
		
 		DOMSource source = new DOMSource(newDoc);

 		transformer.transform(source, result);

 		return result.getWriter().toString();
    }
    /**
     * The group passed in from the parent's element overrides any group attribute in the loaded
     * file.
     */
    private static Txt2XML loadParser(Object obj,Double group) throws Exception
    {
    	Txt2XML txtParser = loadParser(obj);
    	txtParser.group = group;
    	return txtParser;
    }
    /**
     * Accepts formatter XML either as a String or as a File.
     */
    public static Txt2XML loadParser(Object obj) throws Exception
	{

	    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
	    domFactory.setNamespaceAware(true); 
	    // formatters must not pull in external entities or DTDs
	    domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    DocumentBuilder builder = domFactory.newDocumentBuilder(); 
		Document doc = null;
	    if(obj instanceof String)
	    {
			doc = builder.parse(new InputSource(new StringReader((String)obj)));
	    }
	    else if(obj instanceof File)
	    {
			doc = builder.parse((File)obj); 
	    }
	    Txt2XML txtParser = loadParserFromDocument(doc);
	    // A null name means the root was not a txtParser with a name child, for example because it
	    // uses a namespace, since the XPaths match only unprefixed names.
	    if(txtParser.name == null)
	    {
	    	throw new Exception("Please verify the loaded formatter (remember not to use namespaces!)");
	    }
	    return txtParser;
		
	}
	private static Txt2XML loadParserFromDocument(Document document) throws Exception
	{
	    Txt2XML txtParser = new Txt2XML();
	    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
	    domFactory.setNamespaceAware(true); 
	    DocumentBuilder builder = domFactory.newDocumentBuilder(); 
		
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xpath = xPathFactory.newXPath();
		
		// A non-empty useFile makes this a placeholder: only fileName and group are set, and the
		// file is loaded later by parse.
		txtParser.fileName = (String) xpath.evaluate("/txtParser/@useFile" ,document, XPathConstants.STRING);
		txtParser.group = (Double) xpath.evaluate("/txtParser/@group" ,document, XPathConstants.NUMBER);
		if("".equals(txtParser.fileName))
		{
			Node nodeName =(Node) xpath.evaluate("/txtParser/name" ,document, XPathConstants.NODE);
			Node nodeRegEx =(Node) xpath.evaluate("/txtParser/regEx" ,document, XPathConstants.NODE);
			
			if(nodeName != null)
			{
				if(nodeName.getChildNodes().getLength()>0)
					txtParser.name = nodeName.getChildNodes().item(0).getNodeValue();
				else
					txtParser.name = "";
				if(nodeRegEx != null && nodeRegEx.getChildNodes().getLength() > 0)
					txtParser.regEx = nodeRegEx.getChildNodes().item(0).getNodeValue();
					
				NodeList nodes =(NodeList) xpath.evaluate("/txtParser/parsers/txtParser" ,document, XPathConstants.NODESET);
				if(nodes.getLength()> 0)
				{
					txtParser.parsers = new Txt2XML[nodes.getLength()];
					for(int i=0; i<nodes.getLength(); i++)
					{
						// Each nested txtParser is copied into its own document so that the
						// absolute /txtParser paths apply to it during recursion.
						Document newDoc = builder.newDocument();
						newDoc.appendChild(newDoc.importNode(nodes.item(i), true));
						txtParser.parsers[i] = loadParserFromDocument(newDoc);
					}
					return txtParser;
				}
			}
		}
		return txtParser;

	}
}
