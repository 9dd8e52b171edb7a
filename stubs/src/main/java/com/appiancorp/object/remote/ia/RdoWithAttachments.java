// Stand-in for the host's exported remote design object with its attachments (only the object is used).
package com.appiancorp.object.remote.ia;

import com.appiancorp.rdo.client.model.RemoteIxDesignObject;

public class RdoWithAttachments {
  private RemoteIxDesignObject remoteIxDesignObject;

  public RemoteIxDesignObject getRemoteIxDesignObject() {
    return remoteIxDesignObject;
  }

  public void setRemoteIxDesignObject(RemoteIxDesignObject remoteIxDesignObject) {
    this.remoteIxDesignObject = remoteIxDesignObject;
  }
}
