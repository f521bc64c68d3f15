// Stand-in for the host platform's filter scheme service.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public class FilterSchemeService {
    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
        if (schemes == null) {
            return null;
        }
        for (FilterScheme scheme : schemes) {
            if (scheme.isDefault()) {
                return scheme;
            }
        }
        return null;
    }
}
