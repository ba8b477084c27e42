/*
 * Builds a footer part for a docx package. Its Ftr body is the part's JAXB content, so paragraphs
 * and objects added here end up in the part. The inherited attachTo registers the part, links it
 * from the main document and then calls makeReference to point a section at it.
 */
package com.fendanex.docx;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;

public class Footer extends RelationshipBoundPart implements ParagraphContainer, ObjectContainer {
    /**
     * Same object the FooterPart holds as its JAXB element, so changes to its content after
     * construction still reach the part.
     */
    private Ftr body;
    private P currentParagraph;
    private FooterPart part;

    public Footer(ObjectFactory factory, String name) throws InvalidFormatException {
        super(factory);
        body = factory.createFtr();
        currentParagraph = null;
        // The part name is built from name, so footers created with the same name map to one part
        // name, and attachTo adds only the first of them to the package.
        part = new FooterPart(new PartName("/word/footer-" + name + ".xml"));
        part.setJaxbElement(body);
    }
    
    protected void makeReference(Relationship rel, SectPr sectPr) {
        FooterReference ft = factory.createFooterReference();
        // A DEFAULT reference applies to every page of the section that has no first-page or
        // even-page footer of its own.
        ft.setType(HdrFtrRef.DEFAULT);
        ft.setId(rel.getId());
        // Appends rather than replaces, so attaching twice to one section leaves two footer
        // references in its properties.
        sectPr.getEGHdrFtrReferences().add(ft);    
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
     * Null until newParagraph is first called; hasParagraph tests exactly this.
     */
    public P getCurrentParagraph() {
        return currentParagraph;
    }

    public boolean hasParagraph() {
        return currentParagraph != null;
    }
    
    /**
     * Does not update currentParagraph, so getCurrentParagraph still returns the paragraph created
     * before this object.
     */
    public void addObject(Object obj) {
        body.getContent().add(obj);
    }

    public ObjectFactory getFactory() {
        return factory;
    }
}
