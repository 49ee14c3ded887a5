/**
 * Client side of CssExtension: applies the attributes of the shared state and takes back the
 * settings of attributes that were removed.
 */
window.com_obnodor_rad_ui_vaadin_ext_ui_extension_CssExtension = function()
{
	var self = this;
	var applied = [];

	function findElements(root, att)
	{
		if (!att.elementClassName)
		{
			return root ? [root] : [];
		}

		var dir = att.searchDirection;

		if (dir === 3)
		{
			return Array.prototype.slice.call(document.getElementsByClassName(att.elementClassName));
		}

		var found = [];

		if (root && (dir === 0 || dir === 2))
		{
			if (root.classList && root.classList.contains(att.elementClassName))
			{
				found.push(root);
			}
			found = found.concat(Array.prototype.slice.call(root.getElementsByClassName(att.elementClassName)));
		}

		if (root && found.length === 0 && (dir === 1 || dir === 2))
		{
			var el = root;
			while (el && el !== document)
			{
				if (el.classList && el.classList.contains(att.elementClassName))
				{
					found.push(el);
					break;
				}
				el = el.parentNode;
			}
		}

		return found;
	}

	function apply(att, add)
	{
		var elements = findElements(self.getElement(self.getParentId()), att);

		for (var i = 0; i < elements.length; i++)
		{
			if (att.classAttribute)
			{
				if (add)
				{
					elements[i].classList.add(att.value);
				}
				else
				{
					elements[i].classList.remove(att.value);
				}
			}
			else
			{
				elements[i].style.setProperty(att.attribute, add ? att.value : "");
			}
		}
	}

	this.onStateChange = function()
	{
		var i;

		for (i = 0; i < applied.length; i++)
		{
			apply(applied[i], false);
		}

		applied = [];

		var list = self.getState().attributes;

		for (i = 0; i < list.length; i++)
		{
			var att = JSON.parse(list[i]);
			apply(att, true);
			applied.push(att);
		}
	};
};
