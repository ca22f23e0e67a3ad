/*
 * Groups small message classes whose type alone tells a receiver what happened. A few also carry a
 * boolean set once in the constructor, and UsageListsEvent carries usage lists.
 */
package app.support;

import java.util.List;
import java.util.Map;

public final class Messages {

	/**
	 * The flag is final and public, so receivers read it directly and cannot change it.
	 */
	public static final class ReadyEvent {

		public final boolean enabled;

		public ReadyEvent(boolean enabled) {
			this.enabled = enabled;
		}

	}

	/**
	 * Marker classes such as this one have no state, so any instance means the same thing.
	 */
	public static final class RetryEvent {
	}

	public static final class StartEvent {
	}

	public static final class PauseEvent {

		public final boolean enabled;

		public PauseEvent(boolean enabled) {
			this.enabled = enabled;
		}

	}

	public static final class ConnectEvent {

		public final boolean enabled;

		public ConnectEvent(boolean enabled) {
			this.enabled = enabled;
		}

	}

	public static final class TimeoutEvent {
	}

	public static final class ErrorEvent {
	}

	public static final class CloseEvent {
	}

	public static final class StopEvent {
	}

	public static final class ResumeEvent {
	}

	public static final class SyncEvent {

		public final boolean active;

		public SyncEvent(boolean active) {
			this.active = active;
		}

	}

	public static final class DataEvent {
	}

	public static final class NoopEvent {
	}

	public static final class SkipEvent {
	}

	public static final class IdleEvent {
	}

	/**
	 * Unlike the events, Item is mutable. Its no-argument constructor leaves text null and
	 * selected false.
	 */
	public static final class Item {
		public String text;
		public boolean selected;

		public Item(String text, boolean selected) {
			this.text = text;
			this.selected = selected;
		}

		public Item() {
		}
	}

	public static final class HideEvent {
		private final boolean visible;

		public HideEvent(boolean visible) {
			this.visible = visible;
		}
	}

	public static final class DataRoamingEvent {
		private final boolean enabled;

		public DataRoamingEvent(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static final class InterfaceType {
	}

	/**
	 * The usage service has loaded the app list.
	 */
	public static final class UsageLoaded {
	}

	/**
	 * A firewall rule was changed.
	 */
	public static final class RulesChangedEvent {
	}

	public static final class UsageListsEvent {
		public final int index;
		private final Map<String, DataUsageEntry> byName;
		public final List<DataUsageEntry> items;
		public final List<DataUsageEntry> extras;

		/**
		 * defaultItem becomes index, limited becomes items and unlimited becomes extras. The map
		 * and lists are kept as passed rather than copied, so later changes by the sender show
		 * through.
		 */
		public UsageListsEvent(int defaultItem, Map<String, DataUsageEntry> byNameMap,
				List<DataUsageEntry> limited, List<DataUsageEntry> unlimited) {
			index = defaultItem;
			byName = byNameMap;
			items = limited;
			extras = unlimited;
		}
	}

}
