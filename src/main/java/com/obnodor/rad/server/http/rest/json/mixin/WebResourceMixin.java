package com.obnodor.rad.server.http.rest.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obnodor.rad.ui.web.impl.WebResource;

/**
 * This is a mixin annotation class which adds ignore annotation to specific getters in {@link WebResource} objects.
 */
public abstract class WebResourceMixin
{
   /**
    * The method is added for mixin annotation purposes.
    * 
    * @return the resource
    */
   @JsonIgnore
   abstract WebResource getResource();

   /**
    * The method is added as "string" alternative for mixin annotation purposes.
    * 
    * @return the resource as string
    */
   @JsonIgnore
   public abstract String getAsString();
}
