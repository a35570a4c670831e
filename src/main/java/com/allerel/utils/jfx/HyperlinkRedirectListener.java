package com.allerel.utils.jfx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Hace que los enlaces de una página cargada en un {@link WebView} se abran en el navegador del
 * sistema. Add it to the state property of the engine's load worker: the links are hooked each
 * time a load reaches SUCCEEDED.
 */
public class HyperlinkRedirectListener implements ChangeListener<Worker.State> {

	private static final String CLICK_EVENT = "click";
	private static final String ANCHOR_TAG = "a";

	private final WebView m_webView;

	public HyperlinkRedirectListener(WebView webView) {
		m_webView = webView;
	}

	@Override
	public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
		if (newState != Worker.State.SUCCEEDED) {
			return;
		}
		if (m_webView.getEngine().getDocument() == null) {
			return;
		}

		EventListener listener = new EventListener() {
			@Override
			public void handleEvent(Event ev) {
				// The listener is registered on each anchor, so the current target is that anchor
				// even when the click lands on a child element.
				if (!(ev.getCurrentTarget() instanceof HTMLAnchorElement)) {
					return;
				}
				HTMLAnchorElement anchor = (HTMLAnchorElement) ev.getCurrentTarget();
				// Links to a place in the same page and script links stay in the view.
				String attribute = anchor.getAttribute("href");
				if (attribute == null || attribute.isEmpty() || attribute.startsWith("#") || attribute.toLowerCase().startsWith("javascript:")) {
					return;
				}
				// getHref gives the link resolved against the page address.
				String href = anchor.getHref();
				if (href == null || href.isEmpty()) {
					return;
				}
				ev.preventDefault();
				BrowserLauncher.open(href);
			}
		};

		NodeList anchors = m_webView.getEngine().getDocument().getElementsByTagName(ANCHOR_TAG);
		for (int i = 0; i < anchors.getLength(); i++) {
			((EventTarget) anchors.item(i)).addEventListener(CLICK_EVENT, listener, false);
		}
	}

}
