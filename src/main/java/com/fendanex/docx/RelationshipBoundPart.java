/*
 * Holds the steps shared by Header and Footer to bind a part into a document. It gets the part
 * from the subclass, registers it in the package once and creates or reuses a relationship from
 * the main document part. It then makes sure the section has properties before the subclass adds
 * its reference.
 */
package com.fendanex.docx;

import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart.AddPartBehaviour;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.SectPr;

public abstract class RelationshipBoundPart {
    protected ObjectFactory factory;
    public RelationshipBoundPart(ObjectFactory factory) {
        this.factory = factory;
    }
    protected abstract void makeReference(Relationship rel, SectPr sectPr);
    protected abstract Part getPart() throws InvalidFormatException;
    
    public void attachTo(SectionWrapper section, WordprocessingMLPackage word) throws InvalidFormatException {
        Part p = getPart(); 
        // Puts the part only when no part with its name is present, so attaching one part to
        // several sections registers it once.
        if ( word.getParts().get(p.getPartName()) == null ) {
            word.getParts().put(p);
        }
        // REUSE_EXISTING returns the existing relationship when the main document already targets
        // this part, so every section refers to the same relationship id.
        Relationship rel = word.getMainDocumentPart().addTargetPart(p, AddPartBehaviour.REUSE_EXISTING);
        SectPr sectPr = section.getSectPr();
        // A section without properties gets a new empty SectPr so that makeReference always has
        // somewhere to add the reference.
        if ( sectPr == null ) {
            sectPr = makeSectionProperty();
            section.setSectPr(sectPr);
        }
        makeReference(rel,sectPr);
    }
    
    private SectPr makeSectionProperty() {
        return factory.createSectPr();
    }
    
}
