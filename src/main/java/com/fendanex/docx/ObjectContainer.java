package com.fendanex.docx;

import org.docx4j.wml.ObjectFactory;

/**
 * A part that takes body objects made with its factory.
 */
public interface ObjectContainer {
    void addObject(Object obj);

    ObjectFactory getFactory();
}
