package jp.calvodor.common.http.server;

import java.util.ArrayList;

import jp.calvodor.common.http.server.util.StringArrayHolder;

/**
 * リクエストパス.
 */
final class RequestPath extends StringArrayHolder {

	final MediaStoreRequestHandler owner;
	final boolean valid;

	/**
	 * インスタンス作成.
	 *
	 * @param path リクエストのパス部分
	 */
	RequestPath(MediaStoreRequestHandler owner, String path) {
		this.owner = owner;
		if (path == null) {
			valid = false;
		} else {
			// At most 10 pieces; a path with more than nine slashes keeps the rest, slashes
			// included, in the last piece. Empty pieces from leading, trailing or doubled slashes
			// are dropped, so "/a//b/" gives [a, b].
			final String[] parsed = path.split("/", 10);
			final ArrayList<String> list = new ArrayList<String>();
			if (parsed.length != 0) {
				for (final String p : parsed) {
					if ((p != null) && !p.equals("")) {
						list.add(p);
					}
				}
			}

			// Valid when there is at least one segment, the first equals the configured provider
			// name once a second segment exists, and the second and third, where present, match the
			// storage volumes and the media types;
			// values is left unset when invalid.
			if ((list.size() > 0)
					&& ((list.size() <= 1) || owner.config.contentProvider
							.equals(list.get(0)))
					&& ((list.size() <= 1) || contains(
							MediaStoreRequestHandler.STORAGE_VOLUMES, list.get(1)))
					&& ((list.size() <= 2) || contains(MediaStoreRequestHandler.MEDIA_TYPES,
							list.get(2)))) {
				values = list.toArray(new String[list.size()]);
				valid = true;
			} else {
				valid = false;
			}
		}
	}

	/**
	 * Linear scan; a null name never matches because equals is called on the list entry.
	 */
	private static boolean contains(String[] names, String name) {
		boolean result = false;
		for (final String s : names) {
			if (s.equals(name)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
