/*
 * Builds a header and a footer with the project's Header and Footer types and attaches them, plus
 * a second header of the same name, to the first section of a new docx4j package. The package is
 * then saved to a temporary file and loaded back. The checks run on the loaded copy: one header
 * part and one footer part, the header keeping only the first header's content, and three section
 * references, all default, each resolving to one of those two parts.
 */
package com.fendanex.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.SectPr;
import org.junit.jupiter.api.Test;

class HeaderFooterTest {
    @Test
    void headerAndFooterAttachedToADocumentReopenWithTheirReferences() throws Exception {
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        ObjectFactory factory = new ObjectFactory();
        // The name "1" is what the loaded package is searched for, as /word/header-1.xml and
        // /word/footer-1.xml.
        Header header = new Header(factory, "1");
        header.newParagraph();
        header.addObject(factory.createP());
        Footer footer = new Footer(factory, "1");
        footer.newParagraph();
        header.attachTo(word.getDocumentModel().getSections().get(0), word);
        footer.attachTo(word.getDocumentModel().getSections().get(0), word);
        // a second header of the same name: the first one's content is kept
        Header second = new Header(factory, "1");
        second.newParagraph();
        second.attachTo(word.getDocumentModel().getSections().get(0), word);
        File f = Files.createTempFile("hf", ".docx").toFile();
        word.save(f);

        WordprocessingMLPackage back = WordprocessingMLPackage.load(f);
        HeaderPart hp = (HeaderPart) back.getParts().get(new PartName("/word/header-1.xml"));
        FooterPart fp = (FooterPart) back.getParts().get(new PartName("/word/footer-1.xml"));
        assertNotNull(hp);
        assertNotNull(fp);
        // Two paragraphs, from newParagraph and addObject on the first header; the second header's
        // paragraph is not added.
        assertEquals(2, hp.getContent().size());
        SectPr sectPr = back.getDocumentModel().getSections().get(0).getSectPr();
        // Three references: header, footer and the second header's reference, whose id matches the
        // first one's, so both headers resolve to the same part.
        assertEquals(3, sectPr.getEGHdrFtrReferences().size());
        assertEquals(sectPr.getEGHdrFtrReferences().get(0).getId(), sectPr.getEGHdrFtrReferences().get(2).getId());
        for (CTRel ref : sectPr.getEGHdrFtrReferences()) {
            HdrFtrRef type = ref instanceof HeaderReference ? ((HeaderReference) ref).getType()
                    : ((FooterReference) ref).getType();
            assertEquals(HdrFtrRef.DEFAULT, type);
            // Each reference id is looked up in the main document part's relationships, which must
            // give one of the two loaded parts.
            Object target = back.getMainDocumentPart().getRelationshipsPart().getPart(ref.getId());
            assertTrue(target == hp || target == fp);
        }
        f.delete();
    }
}
