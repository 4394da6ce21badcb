// Stand-in for Lootr's noobanidus.mods.lootr.api.entity.ILootCart: a minecart holding a personal loot box. Polis only
// asks whether an entity is one; the stand-in makes no carts, so none is.
package noobanidus.mods.lootr.api.entity;

public interface ILootCart {
}
