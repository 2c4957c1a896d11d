package welvenex.dockerclient;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;

/**
 * Produces Hystrix command settings from a group name and a command name. The execution timeout is
 * switched off, so long Docker operations such as builds are not cut short.
 */
class CommandPropertiesFactory {

    public HystrixCommand.Setter create(final String groupName, final String commandName) {
        final HystrixCommandProperties.Setter properties = HystrixCommandProperties.Setter()
            .withExecutionTimeoutEnabled(false);

        return HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupName))
            .andCommandKey(HystrixCommandKey.Factory.asKey(commandName))
            .andCommandPropertiesDefaults(properties);
    }
}
