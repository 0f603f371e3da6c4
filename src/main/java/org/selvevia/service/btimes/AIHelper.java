package org.selvevia.service.btimes;

import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.service.BaseService;

import com.google.inject.Singleton;

/**
 * The AI requests of a service, with its options.
 */
@Singleton
public class AIHelper {
    private BaseService service;
    public AIWriterOption option;

    /** Binds the helper to the service and the options it runs with. */
    public void init(BaseService service, AIWriterOption option) {
        this.service = service;
        this.option = option;
    }
}
