// Stand-in for the FlipView widget (se.emilsjolander.flipview), written for My Picture Books.
// It contains only what the app calls.
package se.emilsjolander.flipview;

/** How flipping past the first or last page is shown; only named in OnOverFlipListener here. */
public enum OverFlipMode {
    GLOW,
    RUBBER_BAND
}
