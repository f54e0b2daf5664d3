/*
 * Groups small event classes as static nested types, each holding only the values given to its
 * constructor in public fields; the ones with no fields carry no data, so their type alone is the
 * signal.
 */
package de.allara.dipit;

import android.widget.CheckBox;

import de.allara.dipit.model.DipModel;

import java.util.List;

public class Events {

	public static class PreferencesCheckboxClickedEvent {
		public int dipId;
		public CheckBox checkBox;

		public PreferencesCheckboxClickedEvent(int dipId, CheckBox checkBox) {
			this.dipId = dipId;
			this.checkBox = checkBox;
		}
	}

	public static class DipsChangedEvent {
		public List<DipModel> dips;

		public DipsChangedEvent(List<DipModel> dips) {
			super();
			this.dips = dips;
		}
	}

	public static class RequestDipsEvent {
	}

	public static class PurchaseDipsEvent {
	}

	public static class RequestActiveElementsEvent {
	}

	public static class ProductPurchasedEvent {
		public int dip;

		public ProductPurchasedEvent(int dip) {
			this.dip = dip;
		}
	}

	public static class DrawerOpenedEvent {
	}

	public static class DrawerClosingEvent {
	}

	public static class DipAddedEvent {
		public int dipId;

		public DipAddedEvent(int dipId) {
			super();
			this.dipId = dipId;
		}
	}

	public static class DipRemovedEvent {
		public int dipId;

		public DipRemovedEvent(int dipId) {
			super();
			this.dipId = dipId;
		}
	}

	public static class UpdateWidgetEvent {
		/**
		 * Boxed Integer, unlike the int ids of the other events, so this event can carry a null
		 * id.
		 */
		public Integer dipId;

		public UpdateWidgetEvent(Integer dipId) {
			this.dipId = dipId;
		}
	}

	public static class ReloadWidgetEvent {
	}
}
