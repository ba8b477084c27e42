/*
 * Builds a header part for a docx package. It wraps a Hdr body that becomes the JAXB content of a
 * HeaderPart, so paragraphs and objects added here land in that part. The inherited attachTo puts
 * the part in the package, links it from the main document and lets makeReference point the
 * section at it.
 */
package com.fendanex.docx;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;

public class Header extends RelationshipBoundPart implements ParagraphContainer, ObjectContainer {
    private Hdr body;
    private P currentParagraph;
    private HeaderPart part;

    public Header(ObjectFactory factory, String name) throws InvalidFormatException {
        super(factory);
        body = factory.createHdr();
        currentParagraph = null;
        // The part name is "/word/header-" + name + ".xml", so each header in one package needs
        // its own name to get its own part.
        part = new HeaderPart(new PartName("/word/header-" + name + ".xml"));
        part.setJaxbElement(body);
    }
    
    protected void makeReference(Relationship rel, SectPr sectPr) {
        HeaderReference hd = factory.createHeaderReference();
        // DEFAULT type makes this header apply to all pages of the section that lack a first-page
        // or even-page header.
        hd.setType(HdrFtrRef.DEFAULT);
        hd.setId(rel.getId());
        // Each call adds another header reference, so a section attached twice ends up with two.
        sectPr.getEGHdrFtrReferences().add(hd);
    }

    protected Part getPart() {
        return part;
    }

    public P newParagraph() {
        P newP = factory.createP();
        body.getContent().add(newP);
        currentParagraph = newP;
        return newP;
    }
    
    /**
     * Returns the last paragraph made by newParagraph, or null before the first one; objects added
     * by addObject never change it.
     */
    public P getCurrentParagraph() {
        return currentParagraph;
    }

    public boolean hasParagraph() {
        return currentParagraph != null;
    }
    
    public void addObject(Object obj) {
        body.getContent().add(obj);
    }

    public ObjectFactory getFactory() {
        return factory;
    }
}
