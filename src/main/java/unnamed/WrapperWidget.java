/*
 * Wraps one child item. layoutChild sizes the wrapper to the child, and paint draws the child with
 * its bounds swapped for a rectangle shifted by the wrapper's position and trimmed at the
 * wrapper's right and bottom edges. select reports to the owner's listener and can push another
 * scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrapperWidget extends MenuItem
{
	public Scene owner;
	public boolean selectable = false;
	public Scene focusTarget = null;
	public Rect savedClip;
	public MenuItem child;
	public boolean hidden = false;

	public WrapperWidget( final boolean canFocus )
	{
		selectable = canFocus;
	}

	/**
	 * A wrapper built from a scene is always selectable and opens that scene when selected.
	 */
	public WrapperWidget( final Scene scene )
	{
		focusTarget = scene;
		selectable = true;
	}

	public final void layoutChild()
	{
		if( child != null )
		{
			child.layoutChild();
			bounds.width = child.bounds.width;
			bounds.height = child.bounds.height;
		}
	}

	public Rect clipBounds = new Rect( 0, 0, 0, 0 );

	public final void paint( Graphics g )
	{
		if( child != null )
		{
			savedClip = child.bounds;
			clipBounds.x = (short)( bounds.x + child.bounds.x );
			clipBounds.y = (short)( bounds.y + child.bounds.y );
			// For example, wrapper x 10, width 50 and child x 5, width 80 give clip x 15 and width
			// min(95, 60) minus 15, which is 45.
			clipBounds.width = (short)( Fixed.min( clipBounds.x + child.bounds.width, bounds.x + bounds.width ) - clipBounds.x );
			clipBounds.height = (short)( Fixed.min( clipBounds.y + child.bounds.height, bounds.y + bounds.height ) - clipBounds.y );
			child.bounds = clipBounds;
			child.paint( g );
			// Puts back the child's own bounds object, so layout sees its relative position again.
			child.bounds = savedClip;
		}
	}

	public final void select()
	{
		if( selectable )
		{
			// owner must be set before a selectable wrapper is selected.
			owner.listener.onSceneInput( owner, this );
			if( focusTarget != null )
				owner.listener.pushScene( focusTarget, true );
		}
	}
}
