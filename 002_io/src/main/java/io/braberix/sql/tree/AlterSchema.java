/*
 * Holds a syntax-tree statement for changing a schema. It keeps the kind of change, the schema
 * name, a map from change kind to a detail value, and a database property map that is null when
 * omitted. Four public convenience constructors supply or omit the location and the property map,
 * passing null when the map is left out. All four pass to a public constructor that takes an
 * Optional location. accept calls visitAlterSchema and getChildren reports no children, while
 * equals and hashCode compare the change kind, schema name and details map.
 */
package io.braberix.sql.tree;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class AlterSchema
        extends Statement
{
    public enum AlterSchemaType
    {
        /**
         * The same enum also types the keys of alterSchemaDetails.
         */
        LOCATION, DBPROPERTIES, USER, ROLE
    }

    private final AlterSchemaType alterSchemaType;
    private final QualifiedName schemaName;
    /**
     * Values are typed as Object, so a consumer must cast each detail to whatever type its
     * producer stored.
     */
    private final Map<AlterSchemaType, Object> alterSchemaDetails;
    /**
     * Null when the node is built through either of the two constructors without a property map.
     */
    private final Map<String, String> dbProperties;

    public AlterSchema(AlterSchemaType alterSchemaType, QualifiedName schemaName,
            Map<AlterSchemaType, Object> alterSchemaDetails)
    {
        this(Optional.empty(), alterSchemaType, schemaName, alterSchemaDetails, null);
    }

    public AlterSchema(NodeLocation location, AlterSchemaType alterSchemaType, QualifiedName schemaName,
            Map<AlterSchemaType, Object> alterSchemaDetails)
    {
        this(Optional.of(location), alterSchemaType, schemaName, alterSchemaDetails, null);
    }

    public AlterSchema(AlterSchemaType alterSchemaType, QualifiedName schemaName,
            Map<AlterSchemaType, Object> alterSchemaDetails, Map<String, String> dbProperties)
    {
        this(Optional.empty(), alterSchemaType, schemaName, alterSchemaDetails, dbProperties);
    }

    public AlterSchema(NodeLocation location, AlterSchemaType alterSchemaType, QualifiedName schemaName,
            Map<AlterSchemaType, Object> alterSchemaDetails, Map<String, String> dbProperties)
    {
        this(Optional.of(location), alterSchemaType, schemaName, alterSchemaDetails, dbProperties);
    }

    /**
     * Public, so callers that already hold an Optional location can call it directly. None of the
     * arguments is null-checked.
     */
    public AlterSchema(Optional<NodeLocation> location, AlterSchemaType alterSchemaType, QualifiedName schemaName,
            Map<AlterSchemaType, Object> alterSchemaDetails, Map<String, String> dbProperties)
    {
        super(location);
        this.alterSchemaType = alterSchemaType;
        this.schemaName = schemaName;
        this.alterSchemaDetails = alterSchemaDetails;
        this.dbProperties = dbProperties;
    }

    public AlterSchemaType getAlterSchemaType()
    {
        return alterSchemaType;
    }

    public QualifiedName getSchemaName()
    {
        return schemaName;
    }

    public Map<AlterSchemaType, Object> getAlterSchemaDetails()
    {
        return alterSchemaDetails;
    }

    public Map<String, String> getDbProperties()
    {
        return dbProperties;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context)
    {
        return visitor.visitAlterSchema(this, context);
    }

    @Override
    public List<? extends Node> getChildren()
    {
        return ImmutableList.of();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal nodes hash alike.
        return Objects.hash(alterSchemaType, schemaName, alterSchemaDetails);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        AlterSchema o = (AlterSchema) obj;
        // Compares the change kind, schema name and details map. A null details map on both sides
        // counts as equal through Objects.equals.
        return Objects.equals(alterSchemaType, o.alterSchemaType)
                && Objects.equals(schemaName, o.schemaName)
                && Objects.equals(alterSchemaDetails, o.alterSchemaDetails);
    }

    @Override
    public String toString()
    {
        // Prints the same three fields that equals compares.
        return MoreObjects.toStringHelper(this)
                .add("alterSchemaType", alterSchemaType)
                .add("schemaName", schemaName)
                .add("alterSchemaDetails", alterSchemaDetails)
                .toString();
    }
}
