/**
 * Client side of UIExtension: keeps one link element per style sheet of the shared state and
 * removes the page style sheets listed as deleted.
 */
window.com_obnodor_rad_ui_vaadin_ext_ui_extension_UIExtension = function()
{
	var self = this;

	this.onStateChange = function()
	{
		var state = self.getState();
		var head = document.getElementsByTagName("head")[0];
		var links = document.querySelectorAll("link[data-uiextension]");
		var i;

		for (i = 0; i < links.length; i++)
		{
			links[i].parentNode.removeChild(links[i]);
		}

		for (i = 0; i < state.stylesheets.length; i++)
		{
			var ref = state.resources ? state.resources["css_" + state.stylesheets[i]] : null;

			if (ref)
			{
				var link = document.createElement("link");
				link.setAttribute("rel", "stylesheet");
				link.setAttribute("type", "text/css");
				link.setAttribute("data-uiextension", state.stylesheets[i]);
				link.setAttribute("href", self.translateVaadinUri(ref.uRL));
				head.appendChild(link);
			}
		}

		var all = document.querySelectorAll("link[rel=stylesheet]");

		for (i = 0; i < all.length; i++)
		{
			var href = all[i].getAttribute("href");

			if (href && !all[i].hasAttribute("data-uiextension"))
			{
				var path = href.split("?")[0];

				for (var j = 0; j < state.deletedStylesheets.length; j++)
				{
					var del = state.deletedStylesheets[j];

					if (path.length >= del.length && path.substring(path.length - del.length) === del)
					{
						all[i].parentNode.removeChild(all[i]);
						break;
					}
				}
			}
		}
	};
};
