/*
 * Pairs a slug with a score. Equality and hash code use only the slug, so two results for the same
 * slug with different scores count as one in a set or map key.
 */
package org.selvevia.model.btimes;

import com.google.common.base.Objects;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
@AllArgsConstructor
public class VectorResultItem {
    private String slug;
    private float score;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VectorResultItem item = (VectorResultItem) o;
        return Objects.equal(slug, item.slug);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(slug);
    }
}
