package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.internal.CICParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.xml.sax.SAXException;

/**
 * This class is used to parse .clm and .xml. Clients should call getStatus() to check for
 * problems.
 * 
 */
public class Parser {

    /**
     * Every call delegates here, so status and the build-data setting carry over between parses on
     * the same instance.
     */
    private final CICParser parser;
    /**
     * Constructs a parser using the plug-in's bundle context.
     */
    public Parser() {
        this(ComIbmCicCommonCorePlugin.getBundleContext());
    }
    
    /**
     * Constructs a parser using the given bundle context.
     * 
     * @param bundleContext
     */
    public Parser(BundleContext bundleContext) {
        // Each Parser owns its own CICParser, so separate instances do not share status.
        parser = new CICParser(bundleContext);
    }

    /**
     * Returns the parse status from the most previous parse. 
     * @return the most previous parse status 
     */
    public IStatus getStatus() {
        // getStatus only reflects the most recent parse, so it must be read before the next parse
        // call.
        return parser == null ? null : parser.getStatus();

    }
    
    /**
     * Returns a ICicResolver which contains all parse elements that were found in the specified
     * folder. Parsing errors are logged to the status object which can be found
     * and inspected via getStatus().
     * 
     * @param dir directory where installable objects are
     * @return a Resolver that can find all of the files in the directory
     */
    public ICicResolver parseAll(File dir){
        // Parse errors do not throw; they go into getStatus().
        return parser.parseAll(dir);
    }
    
    /**
     * Returns a ICicResolver which contains all parsed elements in the jar. Parsing errors are
     * logged to the status object which can be found and inspected via getStatus().
     * 
     * @param jarFile the file to parse
     * @return a ICicResolver which contains all installable unit found in the jarFile parameter.
     */
    public ICicResolver parseJar(File jarFile) throws IOException{
        return parser.parseJar(jarFile);
    }

    /**
     * Parses the file at the specified location into an IContent according {@link #setParseBuildData(boolean)} method.
     * 
     * @param dir the file in question
     * @return the content or null
     */
    public IContent parse(File dir) throws SAXException, IOException, ParserConfigurationException {
        // Uses the absolute path of the file as the path reported by parse.
        return parse(new FileInputStream(dir), dir.getAbsolutePath());
    }

    /**
     * Parses the InputStream into an IContent according {@link #setParseBuildData(boolean) } method.
     * 
     * @param inputStream the inputStream at the end of which is a valid .clm
     * @param path path from which the object to be parsed can be found. This does not have to point to a real object
     * @return the content or null
     */
    public IContent parse(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Returns null when nothing is produced; the typed methods below then return null as well.
        return parser.parse(inputStream, path);
    }

    /**
     * Parses an offering into a IOffering
     * See {@link #parse(InputStream, String)}
     */
    public IOffering parseOffering(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Unchecked cast: if the document is some other kind of content this throws
        // ClassCastException.
        return (IOffering) parse(inputStream, path);
    }

    /**
     * Parses a fix into a IFix
     * See {@link #parse(InputStream, String)}
     */
    public IFix parseFix(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Unchecked cast: throws ClassCastException if the content is not an IFix.
        return (IFix) parse(inputStream, path);
    }

    /**
     * Parses an assembly into a IAssembly
     * See {@link #parse(InputStream, String)}
     */
    public IAssembly parseAssembly(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Unchecked cast: throws ClassCastException if the content is not an IAssembly.
        return (IAssembly) parse(inputStream, path);
    }

    /**
     * Parses a shared resource into a IShareableUnit
     * See {@link #parse(InputStream, String)}
     */
    public IShareableUnit parseShareableUnit(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Unchecked cast: throws ClassCastException if the content is not an IShareableUnit.
        return (IShareableUnit) parse(inputStream, path);
    }
    
    /**
     * Parses a fragment into a ISuFragment
     * See {@link #parse(InputStream, String)}
     */
    public ISuFragment parseSuFragment(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Unchecked cast: throws ClassCastException if the content is not an ISuFragment.
        return (ISuFragment) parse(inputStream, path);
    }

    /**
     * Parses a unit from a .clm.
     * See {@link #parse(InputStream, String)}
     */
    public IInstallableUnit parseInstallableUnit(InputStream inputStream, String path) throws SAXException, IOException,
            ParserConfigurationException {
        // Unchecked cast: throws ClassCastException if the content is not an IInstallableUnit.
        return (IInstallableUnit) parse(inputStream, path);
    }

    
    /**
     * sets whether the parser should parse and then include the {@link IBuilderData} while
     * processing a .clm into an {@link IContent} object.
     * @param parseBuildData true to parse the builder data
     */
    public void setParseBuildData(boolean parseBuildData) {
        // Applies to every later parse on this instance until it is changed again.
        parser.setIncludeBuildData(parseBuildData);
    }
}
