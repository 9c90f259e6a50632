// Stand-in for TaCZ's AttachmentType: attachment slots.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType { SCOPE, MUZZLE, STOCK, GRIP, LASER, EXTENDED_MAG }
