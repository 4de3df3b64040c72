/*
 * Opens a .ppt or .pptx with POI and adds the text of each text shape, in slide and shape order,
 * as its own paragraph.
 */
package vkc.converter;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.sl.usermodel.TextShape;

import vkc.util.FileUtils;

/**
 * Converts PowerPoint presentations (.ppt and .pptx) with POI: the text of each slide's shapes,
 * slide titles weighing more.
 */
public class MsPowerpointDocConverter extends AbstractDocConverter {

    public void convert(URL docFile, Collection conversions) {
        begin();
        InputStream in = null;
        try {
            in = docFile.openStream();
            SlideShow show = SlideShowFactory.create(in);
            for (Iterator slides = show.getSlides().iterator(); slides.hasNext();) {
                // Only the slide's top-level shapes are looked at, and shapes that are not text
                // shapes are skipped.
                for (Iterator shapes = ((Slide) slides.next()).getShapes().iterator(); shapes.hasNext();) {
                    Object shape = shapes.next();
                    if (shape instanceof TextShape) {
                        Placeholder placeholder = ((TextShape) shape).getPlaceholder();
                        // Both title placeholders count as the slide title and weigh heading(1),
                        // that is 4, one below a document title.
                        boolean title = placeholder == Placeholder.TITLE || placeholder == Placeholder.CENTERED_TITLE;
                        // addLines starts a paragraph for the shape and makes each line a run. A
                        // null text adds nothing.
                        addLines(((TextShape) shape).getText(), title ? heading(1) : TEXT);
                    }
                }
            }
            show.close();
        } catch (Exception e) {
            failed(docFile, e);
        } finally {
            FileUtils.closeInputStream(in);
        }
    }
}
