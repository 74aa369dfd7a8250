/*
 * Feeds a list view one TextView per string in items. Strings beginning with a dot are drawn as
 * bold grey headers with the dot removed, and all others as dark text on white. Callers fill items
 * directly, and getItemViewType drives both view recycling and the styling in getView.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

final class DottedTextAdapter extends BaseAdapter
{
	Context context;
	ArrayList items;

	public DottedTextAdapter( Context context )
	{
		this.context = context;
		items = new ArrayList();
	}

	@Override public int getViewTypeCount()
	{
		// Must match the two values getItemViewType returns, so a recycled view only comes back
		// for rows of the same type.
		return 2;
	}

	// items starting with "." are shown as headers (type 1)
	@Override public int getItemViewType( int position )
	{
		String item = (String)items.get( position );
		return item == null
			|| !item.startsWith(".") ? 0 : 1;
	}

	@Override public long getItemId( int position )
	{
		return position;
	}

	@Override public Object getItem( int position )
	{
		return (String)items.get( position );
	}

	@Override public int getCount()
	{
		return items.size();
	}

	@Override public View getView( int position, View convertView, ViewGroup parent )
	{
		TextView tv = convertView != null ?
			 (TextView)convertView : new TextView( context );

		if( convertView == null )
		{
			tv.setTextSize( 19 );
			tv.setPadding( 12, 12, 12, 12 );
		}

		switch ( getItemViewType(position) )
		{
			default:
			case 0:
				tv.setTextColor( 0xFF333333 );
				tv.setBackgroundColor( 0xFFFFFFFF );
				tv.setTypeface( null, Typeface.NORMAL );
				break;
			case 1:
				tv.setTextColor( 0xFFFFFFFF );
				tv.setBackgroundColor( 0xFF777777 );
				tv.setTypeface( null, Typeface.BOLD );
				break;
		}

		String item = (String)items.get( position );
		if( item == null )
		{
			// Null entries still render as plain rows labelled with their position, for example
			// "pos = 3".
			item = "pos = " + position;
		}
		if( item.startsWith(".") )
		{
			item = item.substring(1, item.length() );
		}
		tv.setText( item );
		return tv;
	}
}
