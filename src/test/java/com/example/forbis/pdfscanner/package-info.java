/**
 * Real pixels for every test: JPEGs, PDFs and OpenCV's edge detection need them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.example.forbis.pdfscanner;

import org.robolectric.annotation.GraphicsMode;
