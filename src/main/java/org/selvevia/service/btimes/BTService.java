package org.selvevia.service.btimes;

import org.selvevia.service.BaseService;

/**
 * Base of the BT site's services.
 */
public class BTService extends BaseService {
}
