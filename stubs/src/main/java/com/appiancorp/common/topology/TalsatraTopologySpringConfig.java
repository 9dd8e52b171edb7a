// Stand-in for the host platform's Spring configuration of its server topology. This host is one
// process, so it has no beans; the module imports it only for its own wiring.
package com.appiancorp.common.topology;

import org.springframework.context.annotation.Configuration;

@Configuration
public class TalsatraTopologySpringConfig {
}
