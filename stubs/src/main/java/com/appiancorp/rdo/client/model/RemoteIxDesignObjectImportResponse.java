// Stand-in for the host's answer to a remote design-object import (the project only passes it on).
package com.appiancorp.rdo.client.model;

public class RemoteIxDesignObjectImportResponse {
}
