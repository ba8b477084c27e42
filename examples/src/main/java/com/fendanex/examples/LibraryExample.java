/*
 * Builds a Word package with one paragraph of body text, gives its first section a header and a
 * footer that each hold one paragraph, and saves it to the path in args[0]. It then constructs a
 * DSN object and centres a 300 by 200 window, printing the window's location and the scale factor
 * before disposing of it. addText is the shared step that puts a string into a paragraph.
 */
package com.fendanex.examples;

import com.fendanex.docx.Footer;
import com.fendanex.docx.Header;
import com.fendanex.jdbc.StJdbcDsn;
import com.fendanex.ui.UITools;

import java.io.File;

import javax.swing.JFrame;

import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

/**
 * Uses the library helpers as the host's other code does: writes a .docx with a header and a
 * footer, prints a DSN, and centres a window.
 * Usage: LibraryExample OUT.docx
 */
public class LibraryExample {
    public static void main(String[] args) throws Exception {
        WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
        word.getMainDocumentPart().addParagraphOfText("Body text");
        ObjectFactory factory = new ObjectFactory();
        // The header and footer below are attached to this first section only.
        SectionWrapper section = word.getDocumentModel().getSections().get(0);
        Header header = new Header(factory, "1");
        addText(factory, header.newParagraph(), "Header text");
        header.attachTo(section, word);
        Footer footer = new Footer(factory, "1");
        addText(factory, footer.newParagraph(), "Footer text");
        footer.attachTo(section, word);
        // Requires one argument, the output path; it is also echoed in the message below.
        word.save(new File(args[0]));
        System.out.println("wrote " + args[0]);

        new StJdbcDsn("mydsn", "postgresql.jar", "org.postgresql.Driver",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "secret", "ssl:false");

        JFrame window = new JFrame("example");
        window.setSize(300, 200);
        UITools.centerOnScreen(window);
        System.out.println("window at " + window.getLocation().x + "," + window.getLocation().y
                + ", scale factor " + UITools.getScaleFactor());
        // The window is never made visible, so dispose releases it without anything appearing on
        // screen.
        window.dispose();
    }

    /**
     * Content nests as paragraph, run, text: the Text goes into a new run, and that run is
     * appended to p, so each call adds one run after any runs already in p.
     */
    private static void addText(ObjectFactory factory, P p, String s) {
        R r = factory.createR();
        Text t = factory.createText();
        t.setValue(s);
        r.getContent().add(t);
        p.getContent().add(r);
    }
}
