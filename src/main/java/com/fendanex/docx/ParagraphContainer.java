package com.fendanex.docx;

import org.docx4j.wml.P;

/**
 * A part that holds paragraphs, one of them current.
 */
public interface ParagraphContainer {
    P newParagraph();

    P getCurrentParagraph();

    boolean hasParagraph();
}
