package com.cyratia.activity;

/**
 * Takes the lines of the server's answer to the track list query (search): the dialog of the
 * screen counts them.
 */
final class QueryListener
{
  final TrackListActivity activity;
  final String search;
  int count;

  QueryListener(final TrackListActivity _activity, final String _search)
  {
    super();
    this.activity = _activity;
    this.search = _search;
  }

  final void onLine(final String line)
  {
    this.activity.showConnecting(this.search + ++this.count);
  }
}
