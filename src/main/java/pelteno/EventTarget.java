/*
 * Base for event destinations: deliver calls send under the event type and, when a subtype is
 * present, again under type.subtype, returning true if either call did.
 */
package pelteno;

import java.util.LinkedHashMap;

public abstract class EventTarget extends TemplateLoader {

	abstract public String getNamePrefix();

	abstract public boolean send(String eventType, LinkedHashMap eventParams, boolean verbose);

	abstract public void flush();

	abstract public void close();

	public boolean deliver(String eventType, LinkedHashMap eventParams, boolean verbose) {
		boolean typeSent = false;
		boolean subtypeSent = false;
		// Send by type
		typeSent = send(eventType, eventParams, verbose);
		// Send by type.subtype
		String subtype = (String) eventParams.get(EventHandler.SUB_TYPE_KEY);
		if (subtype != null) {			
			// For example, TableLoaded with subtype ORDERS is sent again as TableLoaded.ORDERS.
			subtypeSent = send(eventType + '.' + subtype, eventParams, verbose);
		}
		return typeSent || subtypeSent;
	}

}
