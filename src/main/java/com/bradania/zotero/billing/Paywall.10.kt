package com.bradania.zotero.billing
